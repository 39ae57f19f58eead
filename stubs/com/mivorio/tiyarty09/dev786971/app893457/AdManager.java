/*
 * Stand-in for the ad service, which can't be had here: it loads no banner and shows no ads. The
 * banner layout is left as it is (empty), so the screen works without ads.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into layout; the stand-in does nothing.
	 */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/**
	 * Would resume ads after the screen returns; the stand-in does nothing.
	 */
	public static void resume() {
	}
}
