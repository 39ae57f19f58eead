package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in {@code activity_000_classes}.
 */
public final class ActivityLabels {

	private ActivityLabels() {
	}

	/**
	 * The manifest label of the activity at index, or the app's label when the index names no
	 * declared activity (e.g. -1).
	 */
	public static String getLabel(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
