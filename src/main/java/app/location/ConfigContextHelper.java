package app.location;

import android.content.Context;

/**
 * Second wrapper of an activity's base context (BaseActivity.attachBaseContext). No setting of the
 * app changes the configuration, so the context is passed on as it is.
 */
public final class ConfigContextHelper {

	private ConfigContextHelper() {}

	public static Context wrap(Context base) {
		return base;
	}
}
