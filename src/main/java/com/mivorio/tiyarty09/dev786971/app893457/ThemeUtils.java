package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads styles and colors from themes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The style resource the context's theme gives for attr, or 0 when it gives none.
	 */
	public static int getThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the style applied over it.
	 */
	public static Resources.Theme inflateTheme(Context context, int style) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, R.attr.colorPrimary, 0);
	}

	public static int getAccentColor(Resources.Theme theme, int fallback) {
		return getColor(theme, R.attr.colorAccent, fallback);
	}

	public static int getColorAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
