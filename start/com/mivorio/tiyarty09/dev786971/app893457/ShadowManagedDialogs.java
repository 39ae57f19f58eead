package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's activity shadow prepares a managed dialog only when it creates it; Android runs
 * onPrepareDialog each time the dialog is shown, which the screen relies on to show the info of
 * the track asked for. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		return super.showDialog(id, args);
	}
}
