package com.mivorio.tiyarty09.dev786971.app893457;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The owner posts
 * task once and sets running; task then posts itself again after each run until running is
 * cleared (and task removed from handler).
 */
public class BlinkTimer {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long intervalMillis = 500;
	public boolean running;

	public BlinkTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running)
					handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
