package com.mivorio.tiyarty09.dev786971.app893457;

import android.os.AsyncTask;

/**
 * Base of the track info loaders: resolves a track off the main thread into the
 * {@link PlaylistInfo} that the info dialog shows. A task cancelled with {@link #cancel(boolean)}
 * never completes, because AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class ResolveTask<Params> extends AsyncTask<Params, Void, PlaylistInfo> {

	public interface Listener {
		void onTaskComplete(PlaylistInfo info);
	}

	private final Listener listener;

	ResolveTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		listener.onTaskComplete(info);
	}
}
