/*
 * Host wiring: lets an activity's managed dialogs (showDialog, dismissDialog, removeDialog) run
 * as the platform runs them. Robolectric's ShadowActivity replaces showDialog(int, Bundle) with
 * one that calls onCreateDialog(int) and drops the Bundle, so the app's onCreateDialog(int, Bundle)
 * screens would show no dialog. Registered for the start and every test in robolectric.properties.
 */
package com.melrolia.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, mActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, mActivity).showDialog(id);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, mActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, mActivity).removeDialog(id);
	}

	/** The platform's own Activity methods. */
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
