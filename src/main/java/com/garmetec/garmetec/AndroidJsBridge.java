package com.garmetec.garmetec;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The page's JavaScript bridge ("Android") in ActivityWebview when closeOnClick is set: the page
 * can close the screen, as the close bar does.
 */
public class AndroidJsBridge {

	private final Activity activity;

	public AndroidJsBridge(Activity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void close() {
		activity.runOnUiThread(activity::finish);
	}
}
