package com.garmetec.garmetec;

import android.app.ActionBar;
import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Sets the icon of the action bar of the ThemedActivity created last.
 */
public final class ActionBarIconHelper {

	private static WeakReference<Activity> current = new WeakReference<>(null);

	private ActionBarIconHelper() {}

	static void attach(Activity activity) {
		current = new WeakReference<>(activity);
	}

	public static void setIcon(int drawable) {
		Activity activity = current.get();
		ActionBar bar = activity != null ? activity.getActionBar() : null;
		if (bar != null) bar.setIcon(drawable);
	}
}
