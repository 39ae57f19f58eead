package com.mivorio.tiyarty09.dev786971.app893457;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as minutes and seconds, e.g. 65,000 gives "1:05".
	 */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
