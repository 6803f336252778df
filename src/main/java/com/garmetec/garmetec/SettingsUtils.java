package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

/** Small helpers shared by the screens: panel fades, the welcome-screen option, sharing, web views. */
public final class SettingsUtils {

	private static final long FADE_MS = 250;

	private SettingsUtils() {}

	/** Shows a panel that showSinglePanelIn left at height 0, fading it in. */
	public static void fadeIn(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null && lp.height == 0) {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(lp);
		}
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(FADE_MS);
	}

	/** Fades the view out, then runs onEnd. */
	public static void fadeOut(View view, Runnable onEnd) {
		view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(onEnd);
	}

	/**
	 * The drawer's welcome-screen item: the next start shows WelcomeActivity again; with showNow
	 * the app starts over from the splash screen at once.
	 */
	public static void applyOption(Activity activity, boolean showNow) {
		MyApplication.putBoolPref("first_run_done", false);
		if (!showNow) return;
		Intent i = new Intent(activity, SplashActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(i);
		activity.finish();
	}

	/** Offers the app's store link to other apps. */
	public static void shareApp(Activity activity) {
		if (activity instanceof EarthquakeBaseActivity) {
			EarthquakeBaseActivity a = (EarthquakeBaseActivity) activity;
			a.launchIntent(a.createShareIntent());
		}
	}

	/** Settings for pages loaded into a WebView; scripts and DOM storage follow the flag. */
	public static void configureWebView(WebView webView, boolean scripts) {
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(scripts);
		s.setDomStorageEnabled(scripts);
		s.setBuiltInZoomControls(true);
		s.setDisplayZoomControls(false);
	}

	public static String formatDecimal(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}
}
