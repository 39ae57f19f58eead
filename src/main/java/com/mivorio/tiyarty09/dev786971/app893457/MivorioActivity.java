package com.mivorio.tiyarty09.dev786971.app893457;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: an AppCompat activity whose theme gives it a toolbar (the support
 * action bar). Subclasses set their layout in {@link #setContentView()} and tune the toolbar
 * through the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (!isToolbarEnabled())
				bar.hide();
			// Detail screens get an up arrow when a parent screen exists to go up to.
			bar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// There is no header image to take a swatch from, so a screen that colors itself is told
		// that no swatch exists (-1) once its views are in place.
		if (!getHandleCustomWindowColor())
			onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setTitle(resId);
	}

	/**
	 * False when the screen colors its own views from {@link #onToolbarSwatchReady(int, int)}.
	 */
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Toolbar background and body colors, -1 for none.
	 */
	protected void onToolbarSwatchReady(int background, int body) {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called when ads may be loaded again after a delay; the base shows no ads itself.
	 */
	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Ends a subclass's menu creation. The base has no menu items of its own, so
	 * {@code addBaseItems} adds nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Class names, relative to the package, of the screens that may be this one's parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Tells whether a screen has a parent to go up to: one of its parent class names, other than
	 * itself, is an activity of this package.
	 */
	public static class ParentChecker {
		/**
		 * @param style the UI style the parent must share; the app has only one, so every listed
		 *              screen qualifies.
		 */
		public boolean check(MivorioActivity activity, String style) {
			String own = activity.getClass().getName();
			for (String name : activity.getParentClassNamesArray()) {
				String className = activity.getPackageName() + "." + name;
				if (className.equals(own))
					continue;
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: not reachable
				}
			}
			return false;
		}
	}
}
