package com.mivorio.tiyarty09.dev786971.app893457;

/**
 * Track info for a track stored as a file. Like a bundled track it has no server status, so it
 * completes with {@link PlaylistInfo#empty()} and the dialog shows the item's own title and
 * description.
 */
public class FileLoadTask extends ResolveTask<String> {

	public FileLoadTask(Listener listener) {
		super(listener);
	}

	@Override
	protected PlaylistInfo doInBackground(String... paths) {
		return PlaylistInfo.empty();
	}
}
