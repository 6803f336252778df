package app.location;

import android.content.Context;

/**
 * First wrapper of an activity's base context (BaseActivity.attachBaseContext). The app keeps no
 * language of its own, so the system locale applies and the context is passed on as it is.
 */
public final class ContextHelper {

	private ContextHelper() {}

	public static Context wrap(Context base) {
		return base;
	}
}
