/*
 * Handles the tag lookup result for one track. It closes the progress dialog, clears and refills
 * the outer Audio465806's track-info fields, refreshes the views and then shows the track-info
 * dialog. The title and description always come from the track. Artist, album and year come from
 * the result.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

final class Audio465806_TrackTagsCallback implements PlaylistCallback {
	
	Audio465806_TrackTagsCallback(Audio465806 audio, AudioItem track) {
		this.outer = audio;
		this.track = track;
	}
	
	private final Audio465806 outer;
	private final AudioItem track;

	@Override
	public final void onResult(SaveResult result) {
		outer.removeDialog(Audio465806.DIALOG_GETTING_TRACK_INFO);
		Audio465806.clearTrackInfo(outer);
		outer.trackInfoTitle = track.title;
		if (result != null){
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			// A null result leaves these fields as empty strings, so the dialog still opens with
			// the title and description.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		Audio465806.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio465806.notifyTrackInfoChanged(outer);
		outer.showDialog(Audio465806.DIALOG_TRACK_INFO);
	}
}
