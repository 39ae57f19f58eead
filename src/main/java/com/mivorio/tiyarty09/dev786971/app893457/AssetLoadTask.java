package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info for a bundled track. A local track has no server status, so the dialog shows the
 * item's own title and description: completes with {@link PlaylistInfo#empty()}. The descriptor,
 * opened by the caller, is closed here.
 */
public class AssetLoadTask extends ResolveTask<AssetFileDescriptor> {

	public AssetLoadTask(Listener listener) {
		super(listener);
	}

	@Override
	protected PlaylistInfo doInBackground(AssetFileDescriptor... descriptors) {
		for (AssetFileDescriptor descriptor : descriptors) {
			try {
				descriptor.close();
			} catch (IOException ignored) {
			}
		}
		return PlaylistInfo.empty();
	}
}
