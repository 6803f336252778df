package com.garmetec.garmetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.garmetec.garmetec.HTTP.BackgroundServiceArchive;
import com.garmetec.garmetec.HTTP.BackgroundServiceSilent;
import com.garmetec.garmetec.HTTP.BackgroundWorker;
import com.garmetec.garmetec.HTTP.BackgroundWorkerArticles;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.data.DatabaseHelper;
import app.data.NotifiedQuakeCache;
import app.data.ProcessedLineCache;
import app.data.Volcano;

/**
 * The Application: app-wide state, the one preference file, flavour/premium and task routing.
 */
public class MyApplication extends Application {

	public static final String PREFS_NAME = "com.garmetec.app.PREFERENCES";
	private static final String PERIODIC_WORK = "periodic_quake_refresh";

	private static MyApplication instance;
	private static long startTime;
	private static volatile boolean paused = true;

	/**
	 * The purchase state. Set only by the billing stand-in (com.android.billingclient), through
	 * setPremiumPurchased; nothing else in the app may grant premium.
	 */
	private static volatile boolean premiumPurchased = false;

	private static final Set<String> oneShots = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	// Keys read without a default whose screens and jobs imply a value until the user sets one.
	private static final Map<String, Object> DEFAULTS = new HashMap<>();
	static {
		for (String key : new String[]{"showNotifications", "notifyEarthquakes", "notifySound", "notifyVibrate",
				"notifyTsunamis", "showTsunamiAlerts", "showNewsWeb", "showDistance", "showFlags", "showMagCircles",
				"notifyQuakeChannelsStandard"}) DEFAULTS.put(key, Boolean.TRUE);
		// The free floor of the worldwide alert bar.
		DEFAULTS.put("notifyMinMagWorld", 4.0);
		// The distances the filter and notification screens show while unset (km).
		DEFAULTS.put("maxDistance", 25);
		DEFAULTS.put("notifyMaxDist", 25);
	}

	// ---- remote settings (task 5, getSettings) and other shared state ----
	/** Of 10: a screen with a banner shows the purchase placeholder instead when its draw is above this. */
	public static int nativeAdThreshold = 5;
	public static int maxListSize = 500;
	/** Of 10: the odds that a screen of the full version shows a banner (the lite version always does). */
	public static int bannerAdChance = 5;
	public static int historyDays = 7;
	public static int languageLevel = 0;
	public static long refreshIntervalMs = 15 * 60 * 1000L;
	public static String countryCodeFilter = "";
	public static boolean isNotifyEnabled = true;
	public static boolean isAdEnabled = true;
	public static int sessionCount = 0;
	public static int heightLimit = 3000;
	public static float magLowThreshold = 3.0f;
	public static float magMidThreshold = 5.5f;
	public static float magHighThreshold = 6.5f;
	public static float magMaxThreshold = 7.5f;
	/** Above 0 failed quake downloads are logged, above 1 also bad response codes. */
	public static int logLevel = 0;
	/** Daily seismic level from task 13. */
	public static float dailySeismicLevel = 0f;
	/** Reachability from task 14. */
	public static boolean serverReachable = true;
	/** Set after each quake download that was parsed. */
	public static boolean quakesParsed = false;
	/** Set when volcano data changed. */
	public static boolean volcanoesChanged = false;
	/** Seconds since the newest quake above which the feed download retries. */
	public static int retentionRange = 6 * 3600;
	public static int retentionRangePremium = 3 * 3600;
	public static long toastLengthMs = 2000L;

	public static long lastWidgetUpdate, lastRefreshTime, lastQuakeTime, lastAlertTime;
	public static long lastErrorToastTime, lastUpdateTime, lastSyncTime, lastRunMillis;
	public static long lastDialogTime = 0L;
	public static long dialogIntervalMs = 3L * 24 * 3600 * 1000L;
	public static long interstitialLoadedTime = 0L;
	public static int interstitialChance = 3;
	public static int interstitialDelaySeconds = 5;
	public static String latestVersion = "";
	public static boolean dbReady = false;

	// ---- push registration ----
	public static String userAppId = "";
	public static String userAppToken = "";
	public static int appTokenExpiry = 0;
	public static int userId = 0;
	public static boolean pushySubscribed = false;
	public static String pushyUrl = "https://www.volcanoesandearthquakes.com/app/registerPushy.php";
	public static String defaultUrl = "https://www.volcanoesandearthquakes.com/app/register.php";
	/** Notification groups that push topics reported active this session. */
	public static final Set<Object> premiumFeatures = Collections.synchronizedSet(new HashSet<Object>());
	public static Volcano selectedVolcano;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		startTime = System.currentTimeMillis();
		try {
			WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
		} catch (IllegalStateException alreadyInitialised) {
			// A second Application in the same process (tests) keeps the first WorkManager.
		}
		NotifiedQuakeCache.init(this);
		ProcessedLineCache.init(this);
		if (getLong("installTime") == 0L) putLong("installTime", startTime);
		userAppToken = getStringPref("user_appToken");
		appTokenExpiry = (int) (getLongPref("user_appToken_expiry") / 1000L);
		userId = getIntPrefOrZero("userId");
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) { paused = false; }
			public void onActivityPaused(Activity a) { paused = true; }
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	public static MyApplication getInstance() { return instance; }

	public static Context getAppContext() { return instance.getApplicationContext(); }

	public static long getStartTime() { return startTime; }

	public static boolean isInitialized() { return instance != null; }

	// ======================================================================
	// Preferences: one file, every name the code uses.
	// ======================================================================

	private static SharedPreferences prefs() {
		return instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static Object raw(String key) {
		Object o = prefs().getAll().get(key);
		return o != null ? o : DEFAULTS.get(key);
	}

	/** Any stored value as a number, whatever put* wrote it; def when missing or unreadable. */
	private static double num(String key, double def) {
		Object o = raw(key);
		if (o instanceof Number) return ((Number) o).doubleValue();
		if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
		if (o instanceof String) {
			try { return Double.parseDouble(((String) o).trim()); } catch (NumberFormatException e) { return def; }
		}
		return def;
	}

	public static boolean getBoolPref(String key, boolean def) {
		Object o = raw(key);
		if (o instanceof Boolean) return (Boolean) o;
		if (o instanceof Number) return ((Number) o).doubleValue() != 0;
		if (o instanceof String) return "true".equalsIgnoreCase((String) o) || "1".equals(o);
		return def;
	}

	public static boolean isPrefEnabled(String key) { return getBoolPref(key, false); }

	public static boolean getBoolean(String key) { return isPrefEnabled(key); }

	public static boolean getBoolean(String key, boolean def) { return getBoolPref(key, def); }

	public static boolean getBoolSetting(String key) { return isPrefEnabled(key); }

	public static void putBoolPref(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }

	public static void putBoolean(String key, boolean value) { putBoolPref(key, value); }

	public static int getInt(String key, int def) { return (int) num(key, def); }

	public static int getInt(String key) { return getInt(key, 0); }

	public static int getIntPref(String key, int def) { return getInt(key, def); }

	public static int getIntPrefOrZero(String key) { return getInt(key, 0); }

	public static int getIntValue(String key) { return getInt(key, 0); }

	public static int getIntSetting(String key) { return getInt(key, 0); }

	public static void putInt(String key, int value) { prefs().edit().putInt(key, value).apply(); }

	public static void putIntPref(String key, int value) { putInt(key, value); }

	public static void putIntSetting(String key, int value) { putInt(key, value); }

	public static long getLong(String key) {
		Object o = raw(key);
		if (o instanceof Long || o instanceof Integer) return ((Number) o).longValue();
		return (long) num(key, 0);
	}

	public static long getLongPref(String key) { return getLong(key); }

	public static long getLongSetting(String key) { return getLong(key); }

	public static void putLong(String key, long value) { prefs().edit().putLong(key, value).apply(); }

	public static void putLongPref(String key, long value) { putLong(key, value); }

	public static void putLongSetting(String key, long value) { putLong(key, value); }

	public static double getDouble(String key) { return num(key, 0); }

	public static double getDoublePref(String key) { return num(key, 0); }

	/** The stored value, or fallback when the key is not set. */
	public static double getDoublePrefClamped(String key, double fallback) { return num(key, fallback); }

	/** Stored as text, so put/get gives back the exact double. */
	public static void putDouble(String key, double value) { prefs().edit().putString(key, Double.toString(value)).apply(); }

	public static void putDoublePref(String key, double value) { putDouble(key, value); }

	/** Never null: "" when not set. */
	public static String getString(String key) {
		Object o = raw(key);
		return o == null ? "" : String.valueOf(o);
	}

	public static String getStringPref(String key) { return getString(key); }

	public static void putStringPref(String key, String value) { prefs().edit().putString(key, value).apply(); }

	// ======================================================================
	// Filters and settings derived from preferences
	// ======================================================================

	/** The lowest magnitude any list shows: the worldwide minimum, or the local one if lower and shown. */
	public static double getMinMagAllShown() {
		double world = getDoublePref("defaultMinMagWorld");
		if (isPrefEnabled("showLocalQuakes")) return Math.min(world, getDoublePref("minMagLoc"));
		return world;
	}

	public static double magThreshold() { return getMinMagAllShown(); }

	public static boolean notificationsEnabled() { return isPrefEnabled("showNotifications"); }

	public static boolean usePushy() { return isPrefEnabled("usePushy"); }

	public static boolean isPushyEnabled() { return usePushy(); }

	/** Premium alerts (Pushy) and per-magnitude channels need premium. */
	public static boolean isAnyNotifyEnabled() { return hasPremiumAccess(); }

	public static boolean needsMigration() { return hasPremiumAccess(); }

	/** True: per-magnitude quake channels; false: the standard ones. */
	public static boolean shouldShowQuakeChannelNotice() { return !isPrefEnabled("notifyQuakeChannelsStandard"); }

	public static void setFeature(Object group, boolean active) {
		if (group == null) return;
		if (active) premiumFeatures.add(group);
		else premiumFeatures.remove(group);
	}

	/** The user's region (country code) for task 12. */
	public static String getCurrentRegion() {
		String cc = getString("filterByCountry");
		return cc.isEmpty() ? Locale.getDefault().getCountry() : cc;
	}

	/** "" for English, else the language code and a slash ("de/"). */
	public static String getLanguagePath() {
		String lang = Locale.getDefault().getLanguage();
		return lang.isEmpty() || lang.equals("en") ? "" : lang + "/";
	}

	public static void setSelectedVolcano(Volcano volcano) { selectedVolcano = volcano; }

	public static void release() { selectedVolcano = null; }

	public static void setPaused(boolean p) { paused = p; }

	public static boolean isInForeground() { return !paused; }

	public static void onMainDestroy() {
		release();
		lastUpdateTime = 0;
		lastSyncTime = 0;
	}

	/** Opens the database for the screens and the cleanup task. */
	public static void prepareData(boolean reload, boolean force) {
		DatabaseHelper.ensureOpen();
		dbReady = true;
	}

	/**
	 * Whether the alert feed is kept fresh: true when the server can be reached and a download
	 * ran within the refresh interval or is started now; false offline.
	 */
	public static boolean refreshIfStale() {
		if (!isOnline()) return false;
		if (System.currentTimeMillis() - lastAlertTime >= refreshIntervalMs) scheduleTask(0);
		return true;
	}

	public static boolean hasActiveWidgets() {
		Context ctx = getAppContext();
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		if (mgr == null) return false;
		for (AppWidgetProviderInfo info : mgr.getInstalledProviders()) {
			if (info.provider.getPackageName().equals(ctx.getPackageName())
					&& mgr.getAppWidgetIds(info.provider).length > 0) return true;
		}
		return false;
	}

	/** Widget data is older than the refresh interval. */
	public static boolean shouldUpdateWidget() {
		return System.currentTimeMillis() - lastRefreshTime > refreshIntervalMs;
	}

	public static boolean needsLocationRefresh() { return hasActiveWidgets(); }

	// ======================================================================
	// Flavour and premium
	// ======================================================================

	/** The quakes-only sister app. */
	public static boolean isLiteVersion() {
		return instance != null && "com.garmetec.allquakes".equals(instance.getPackageName());
	}

	public static boolean isAllquakes() { return isLiteVersion(); }

	public static boolean isFullVersion() { return !isLiteVersion(); }

	public static boolean hasVolcanoes() { return isFullVersion(); }

	public static boolean hasPremiumAccess() { return premiumPurchased; }

	public static boolean isPremium() { return hasPremiumAccess(); }

	public static boolean isPro() { return hasPremiumAccess(); }

	/** Called only by the billing stand-in's setPurchasedForTest (a test's own call). */
	public static void setPremiumPurchased(boolean purchased) { premiumPurchased = purchased; }

	// ======================================================================
	// Device and UI helpers
	// ======================================================================

	public static boolean isDarkMode(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	public static boolean isTabletSized(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getDialogTheme(Context context) {
		return isDarkMode(context) ? android.R.style.Theme_Material_Dialog_Alert
				: android.R.style.Theme_Material_Light_Dialog_Alert;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** length: Toast.LENGTH_SHORT/LONG or a duration in ms (2000 and more is long). */
	public static void showToast(final String message, final int length) {
		final int duration = (length == Toast.LENGTH_LONG || length >= 2000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { Toast.makeText(getAppContext(), message, duration).show(); }
		});
	}

	public static void showDefaultToast() {
		showToast(getInstance().getString(R.string.toast_settings_saved), Toast.LENGTH_SHORT);
	}

	/**
	 * mode 1: the feature needs premium (offers the purchase screen); any other mode: the
	 * periodic invitation to upgrade.
	 */
	public static void showUpgradeDialog(final Activity activity, int mode) {
		if (activity == null || activity.isFinishing()) return;
		lastDialogTime = System.currentTimeMillis();
		new AlertDialog.Builder(activity, getDialogTheme(activity))
				.setTitle(mode == 1 ? R.string.dialog_premium_required_title : R.string.dialog_upgrade_title)
				.setMessage(mode == 1 ? R.string.dialog_premium_required_text : R.string.dialog_upgrade_text)
				.setPositiveButton(R.string.dialog_upgrade_button, (d, w) ->
						activity.startActivity(new Intent(activity, ActivityIAP.class)))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showPremiumRequired(Activity activity, int feature) {
		showUpgradeDialog(activity, 1);
	}

	public static void showErrorDialog(Activity activity, String message) {
		if (activity == null || activity.isFinishing()) return;
		new AlertDialog.Builder(activity, getDialogTheme(activity))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	// ======================================================================
	// Background tasks
	// ======================================================================

	/** Takes the one-shot gate key; false if it is already held. */
	public static boolean claimOneShot(String key) { return oneShots.add(key); }

	public static void clearOneShot(String key) { oneShots.remove(key); }

	public static void sendAction(int taskId, int uid) { startTask(taskId, uid, null); }

	public static void runTask(int taskId) { startTask(taskId, 0, null); }

	/** Repeated refresh calls: a task already running is not started twice. */
	public static void scheduleTask(int taskId) { startTask(taskId, 0, "task_" + taskId); }

	public static void scheduleTaskWithUid(int taskId, int uid) { startTask(taskId, uid, null); }

	/** Task 8: the archive day (mode = uid) for year/month/day, optionally one country. */
	public static void sendDateAction(int taskId, int mode, int year, int month, int day, String countryCode) {
		Context ctx = getAppContext();
		Intent intent = new Intent(ctx, BackgroundServiceArchive.class)
				.putExtra("taskId", taskId).putExtra("uid", mode)
				.putExtra("year", year).putExtra("month", month).putExtra("day", day)
				.putExtra("countrycode", countryCode);
		ctx.startService(intent);
	}

	private static void startTask(int taskId, int uid, String gateKey) {
		Context ctx = getAppContext();
		switch (taskId) {
			case 1: case 2: case 4: case 11: case 12: case 19:
				ctx.startService(new Intent(ctx, BackgroundServiceSilent.class)
						.putExtra("taskId", taskId).putExtra("uid", uid));
				return;
			case 9:
				// The filter screen's refresh interval: task 0 every uid minutes, 0 = manual only.
				if (uid > 0) {
					PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(BackgroundWorker.class, uid, TimeUnit.MINUTES)
							.setInputData(new Data.Builder().putInt("taskId", 0).putInt("uid", 0).build())
							.build();
					WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.REPLACE, work);
				} else {
					WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC_WORK);
				}
				return;
			default:
				Data.Builder data = new Data.Builder().putInt("taskId", taskId).putInt("uid", uid);
				if (gateKey != null) data.putString("gate_key", gateKey);
				OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(
						taskId == 23 ? BackgroundWorkerArticles.class : BackgroundWorker.class)
						.setInputData(data.build())
						.build();
				WorkManager.getInstance(ctx).enqueue(work);
		}
	}
}
