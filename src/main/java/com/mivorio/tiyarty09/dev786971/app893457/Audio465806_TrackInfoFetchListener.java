/*
 * Passes one track's fetch results back to the outer Audio465806. Playlist info goes to
 * showTrackInfo. For error status -3 or -1 the failing url is kept in lastBadHtml, and every other
 * status is ignored.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

final class Audio465806_TrackInfoFetchListener implements FetchTask.PlaylistListener {
	
	Audio465806_TrackInfoFetchListener(Audio465806 audio, AudioItem track) {
		this.outer = audio;
		this.track = track;
	}
	
	private final Audio465806 outer;
	private final AudioItem track;

	@Override
	public final void onPlaylistInfo(PlaylistInfo info) {
		outer.showTrackInfo(track, info);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these two error codes remember the failing url
		if (status != -3 && status != -1) return;
		outer.lastBadHtml = url;
	}
}
