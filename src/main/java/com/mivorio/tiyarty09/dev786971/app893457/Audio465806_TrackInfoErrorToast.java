/*
 * Runnable that holds the activity in order to report a track-info fetch that failed; it changes
 * no track-info field.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.widget.Toast;

final class Audio465806_TrackInfoErrorToast implements Runnable {

	Audio465806_TrackInfoErrorToast(Audio465806 audio) {
		this.outer = audio;
	}

	private final Audio465806 outer;

	@Override
	public final void run() {
		// Replaces the pending dialog 3 with a long toast.
		outer.removeDialog(Audio465806.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
