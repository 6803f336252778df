/*
 * Base activity for the earthquake screens. It turns numbered app events from ReceiverHolder into
 * a loading state and into rewritten count, header, filter and last-refreshed texts. On each call
 * it decides whether to show a banner, a placeholder slot or nothing. It sends options-menu items
 * either to other screens or to a refresh that schedules numbered tasks on MyApplication. It can
 * host a sliding panel that closes on back or when a finger lifts off its drag handle, and
 * setPanelContent must run before setupPanel. State is shared through public fields such as
 * filterActive, listMode, dateMode and wideLayout, and through static counters and timestamps on
 * MyApplication, Quake, Volcano and QuakeReport.
 */
package com.garmetec.garmetec;

import app.location.BaseActivity;
import app.location.DetachableClickListener;
import app.location.LocationHelper;
import app.location.StartupHelper;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeArea;
import app.data.QuakeDownloadPlanner;
import app.data.QuakeReport;
import app.data.Volcano;

import net.ReceiverHolder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garmetec.garmetec.aq_widget.ActivityWidgets;
import com.garmetec.garmetec.aq_widget.WidgetConfigs;

import util.Logger;
import util.SlidingPanel;
import util.TimeFormat;
import util.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class EarthquakeBaseActivity extends BaseActivity implements ReceiverHolder.EventListener {

	/**
	 * These hold the result of the latest decideAdSlots roll, and only updateBannerAd reads them,
	 * right after the roll.
	 */
	private Boolean showBannerAd = false;
	private Boolean showNativeAd = false;

	protected View rootView;
	protected SlidingPanel slidingPanel;
	
	protected float panelWidthRatio = 0.75f;
	protected float panelHeightRatio = 0.7f;

	protected ActionBar actionBar;
	/**
	 * Every path that drops this view calls detachAd and then sets the field to null, so a
	 * non-null value has not yet been destroyed here.
	 */
	public AdView bannerAd;
	/**
	 * Set only by a successful load in loadInterstitialAd. Cleared on dismissal, on a failed show,
	 * on a failed load and in onDestroy.
	 */
	public InterstitialAd interstitialAd;
	/**
	 * Starts at construction time, so refreshThrottled refuses any call in the first 100 ms after
	 * the object is created.
	 */
	private long lastClickTime = System.currentTimeMillis();
	/**
	 * Starting at 0 makes the first refresh tap see a huge gap, so its refreshAlerts call is not
	 * forced; only a second tap within 2000 ms forces it.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Counts the retry tasks that updateStatusText schedules when no refresh time exists. It is
	 * capped at 5 and reset to 0 by events 1 and 7.
	 */
	private int failedLoadCount = 0;
	/**
	 * Values 0 and 1 are the ones tested by onAppEvent event 5 and by the settings routing in
	 * onOptionsItemSelected.
	 */
	public int listMode = 0;
	public boolean filterActive = false;
	/**
	 * Selects the date form in updateFilterLabel: 2 gives the year only, 1 the month and year, and
	 * any other value the day, month and year built from startDay, startMonth and startYear.
	 */
	public int dateMode = 0;
	public int startYear = 2017;
	public int startMonth = 9;
	public int startDay = 6;
	public boolean adVisible = false;
	public boolean emptyStateVisible = false;
	/**
	 * True only when the screen is tablet-sized and the useWideLayout preference is on. It is
	 * recomputed in onCreate and on every configuration change.
	 */
	public boolean wideLayout = false;

	private void updateWideLayout() {
		wideLayout = MyApplication.isTabletSized(this) && MyApplication.isPrefEnabled("useWideLayout");
	}

	/**
	 * All three ad areas are hidden and adVisible is cleared in every case. The banner view is
	 * detached and destroyed only when the ad_layout container is found.
	 */
	private void hideAds() {
		ViewGroup nativeAd = findViewById(R.id.native_ad_layout);
		View noAdsView = findViewById(R.id.ad_placeholder_compact);
		ViewGroup bannerAdLayout = findViewById(R.id.ad_layout);
		if (nativeAd != null) nativeAd.setVisibility(View.GONE);
		if (noAdsView != null) noAdsView.setVisibility(View.GONE);
		if (bannerAdLayout != null) {
			bannerAdLayout.setVisibility(View.GONE);
			if (bannerAd != null) {
				detachAd(bannerAd);
				bannerAd = null;
			}
		}
		adVisible = false;
	}

	/**
	 * Returning true delays the startup poll until the decor view's message queue reaches a posted
	 * task. An override returning false asks StartupHelper at once.
	 */
	protected boolean shouldDeferInit() {
		return true;
	}

	private void scheduleInit() {
		StartupHelper.runWhenReady(this, this::pollService);
	}

	/**
	 * Passing an empty string makes updateStatusText build the last-refreshed text itself.
	 */
	private void refreshStatus() {
		updateStatusText("");
	}

	/**
	 * Returning true consumes every touch on the drag handle. Only ACTION_UP tries to close, so
	 * both a tap and the end of a drag reach closeIfAllowed.
	 */
	private boolean onPanelTouch(View v, MotionEvent touchEvent) {
		int touchAction = touchEvent.getActionMasked();
		if (touchAction == MotionEvent.ACTION_UP) {
			closeIfAllowed();
		}
		return true;
	}

	private void openPurchase(View v) {
		Intent iapIntent = new Intent(this, ActivityIAP.class);
		launchIntent(iapIntent);
	}

	/**
	 * If the package is missing, it tries the store's market URI and then the web page. When
	 * neither resolves, nothing happens. If the package is installed, a null launch intent also
	 * does nothing; otherwise the app starts in a new task, with the open_widgets extra when
	 * showWidgets is true.
	 */
	private void openAllQuakesApp(boolean showWidgets) {
		if (!MyApplication.isPackageInstalled(this, "com.garmetec.allquakes")) {
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garmetec.allquakes"));
				startActivity(marketIntent);
			} catch (android.content.ActivityNotFoundException anfe) {
				try {
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garmetec.allquakes"));
					startActivity(webIntent);
				} catch (android.content.ActivityNotFoundException anfe2) { /* no-op */ }
			}
			return;
		}
		Intent allQuakesIntent = getPackageManager().getLaunchIntentForPackage("com.garmetec.allquakes");
		if (allQuakesIntent != null) {
			allQuakesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (showWidgets) allQuakesIntent.putExtra("open_widgets", true);
			launchIntent(allQuakesIntent);
		}
	}

	/**
	 * Handler() binds to the calling thread's looper, and each call posts its own refresh 3000 ms
	 * later, so repeated error events queue repeated refreshes.
	 */
	private void scheduleRefresh() {
		Handler refreshHandler = new Handler();
		Runnable refreshRunnable = this::refreshStatus;
		refreshHandler.postDelayed(refreshRunnable, 3000);
	}

	/**
	 * The positive button opens the other app, or its store page, with showWidgets true. The
	 * wrapped listener is passed to clearOnDetach only after show, once the dialog exists.
	 */
	private void showAllQuakesDialog() {
		boolean appInstalled = MyApplication.isPackageInstalled(this, "com.garmetec.allquakes");
		int titleRes = R.string.txt_dialog_install_other_app_title;
		int msgRes = R.string.txt_dialog_install_other_app_desc;
		int btnRes = R.string.txt_dialog_install_other_app_ok;

		DetachableClickListener dialogListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				openAllQuakesApp(true);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this));
		AlertDialog dlg = builder.setIcon(R.drawable.ic_dialogicon)
				.setTitle(titleRes).setMessage(msgRes)
				.setPositiveButton(btnRes, dialogListener)
				.setNegativeButton(R.string.txt_bt_dismiss, null)
				.create();
		dlg.show();
		dialogListener.clearOnDetach(dlg);
	}

	/**
	 * The view and counter are chosen on the UI thread when the runnable runs, not when it is
	 * posted. For example, with filterActive true and Quake.filteredCount 12, quakeCount1 shows
	 * "12 " followed by the quakes string. A missing view means nothing is shown.
	 */
	private void updateCountText() {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView countView;
				int count;
				if (!filterActive) {
					countView = findViewById(R.id.quakeCount);
					count = Quake.totalCount;
				} else {
					countView = findViewById(R.id.quakeCount1);
					count = Quake.filteredCount;
				}
				if (countView == null) return;
				countView.setText(count + " " + getString(R.string.txt_quakes));
			}
		});
	}

	/**
	 * The full version shows Volcano.insertCount with the eruptions-added text. Any other version
	 * shows QuakeReport.pendingCount with the new-reports text.
	 */
	private void updateHeaderText() {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView headerView = findViewById(R.id.lastref);
				if (headerView == null) return;
				StringBuilder headerText = new StringBuilder();
				if (MyApplication.isFullVersion()) {
					headerText.append(Volcano.insertCount);
					headerText.append(" ");
					headerText.append(getString(R.string.txt_eruptions_added));
				} else {
					headerText.append(QuakeReport.pendingCount);
					headerText.append(" ");
					headerText.append(getString(R.string.txt_feltreports_new));
				}
				headerView.setText(headerText);
			}
		});
	}

	/**
	 * DatabaseHelper.getInstance may return null here, and in that case no poll is made.
	 */
	private void pollService() {
		if (DatabaseHelper.getInstance() != null) DatabaseHelper.getInstance().poll();
	}

	/**
	 * Math.random() * 10 lies in [0, 10). A banner needs no premium access, a present ad_layout,
	 * and either the lite version or a roll below bannerAdChance; a chance of 3 passes about 30%
	 * of rolls. The placeholder slot also needs a present ad_placeholder_compact, a version that
	 * is not lite, and a second independent roll above nativeAdThreshold. Every call rolls again,
	 * so repeated updateBannerAd calls can switch between the slots.
	 */
	private void decideAdSlots() {
		ViewGroup bannerAdLayout = findViewById(R.id.ad_layout);
		View noAdsView = findViewById(R.id.ad_placeholder_compact);

		boolean hasPremium = MyApplication.hasPremiumAccess();
		boolean showBanner = false;
		boolean showNative = false;

		if (!hasPremium && bannerAdLayout != null
				&& (MyApplication.isLiteVersion() || Math.random() * 10 < MyApplication.bannerAdChance)) {
			showBanner = true;
		}
		if (showBanner && !MyApplication.isLiteVersion() && noAdsView != null
				&& Math.random() * 10 > MyApplication.nativeAdThreshold) {
			showNative = true;
		}
		showBannerAd = showBanner;
		showNativeAd = showNative;
	}

	/**
	 * The view is removed from its parent before destroy, so no layout keeps holding a destroyed
	 * ad. A null argument is ignored.
	 */
	void detachAd(AdView adView) {
		if (adView == null) return;
		ViewParent adParent = adView.getParent();
		if (adParent instanceof ViewGroup) ((ViewGroup) adParent).removeView(adView);
		adView.destroy();
	}

	@Override
	public void onAppEvent(int event, Bundle extras) {
		String errorStatus = "";
		String statusMsg = "";
		if (extras != null) {
			errorStatus = extras.getString("err", "");
			statusMsg = extras.getString("mes", "");
		}
		switch (event) {
			case 0:
				setLoadingState(true);
				updateStatusText(statusMsg);
				break;
			case 1:
			case 7:
				failedLoadCount = 0;
				setLoadingState(false);
				updateStatusText("");
				if (!statusMsg.isEmpty()) MyApplication.showToast(statusMsg, Toast.LENGTH_LONG);
				break;
			case 12:
				setLoadingState(false);
				break;
			case 3:
				updateHeaderText();
				updateCountText();
				break;
			case 2:
				setLoadingState(false);
				if (!errorStatus.isEmpty() && System.currentTimeMillis() - MyApplication.lastErrorToastTime > 10000) {
					MyApplication.showToast(errorStatus, Toast.LENGTH_LONG);
					MyApplication.lastErrorToastTime = System.currentTimeMillis();
				}
				updateStatusText(statusMsg);
				scheduleRefresh();
				break;
			case 5:
				if (filterActive) {
					if (!wideLayout) {
						if (listMode == 0 || listMode == 1) updateFilterLabel(0, false, 0);
					} else {
						updateFilterLabel(0, false, 0);
					}
				}
				if (!statusMsg.isEmpty()) MyApplication.showToast(statusMsg, Toast.LENGTH_LONG);
				break;
			default:
				setLoadingState(false);
				updateStatusText("");
				break;
		}
	}

	@Override
	public void onBackPressed() {
		closeIfAllowed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateWideLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateWideLayout();
		if (shouldDeferInit()) {
			getWindow().getDecorView().post(this::scheduleInit);
		} else {
			StartupHelper.runWhenReady(this, this::pollService);
		}
		// Android requires window features to be requested before any content view is set, so
		// subclasses must set content only after this super.onCreate returns.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.show();
			// The icon depends only on hasPremiumAccess.
			if (!MyApplication.isLiteVersion()) {
				if (MyApplication.hasPremiumAccess())
					actionBar.setIcon(R.drawable.ic_pro_pro);
				else
					actionBar.setIcon(R.drawable.ic_pro_free);
			} else if (MyApplication.isLiteVersion()) {
				if (MyApplication.hasPremiumAccess())
					actionBar.setIcon(R.drawable.ic_pro_pro);
				else
					actionBar.setIcon(R.drawable.ic_pro_free);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.earthquake_base_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		emptyStateVisible = false;
		if (DatabaseHelper.getInstance() != null) DatabaseHelper.getInstance().release("BaseActivity");
		if (bannerAd != null) {
			detachAd(bannerAd);
			bannerAd = null;
		}
		if (interstitialAd != null) interstitialAd = null;
		slidingPanel = null;
		rootView = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int selectedId = item.getItemId();
		switch (selectedId) {
			case R.id.action_settings: {
				boolean useTabletMap = MyApplication.isTabletSized(this) && MyApplication.isPrefEnabled("useWideLayout");
				Intent settingsIntent;
				if (actionBar != null && listMode == 0) {
					settingsIntent = new Intent(this, ActivityEQFilter.class);
				} else if (useTabletMap) {
					settingsIntent = new Intent(this, ActivityMapSettings.class);
				} else if (actionBar != null && listMode == 1) {
					settingsIntent = new Intent(this, ActivityMapSettings.class);
				} else {
					settingsIntent = new Intent(this, ActivitySettings.class);
				}
				launchIntent(settingsIntent);
				return true;
			}
			case R.id.action_filter: {
				Intent filterIntent = new Intent(this, ActivityEQFilter.class);
				launchIntent(filterIntent);
				return true;
			}
			case R.id.action_refresh: {
				// filterActive is cleared before updateStatusText so the footer goes back to the
				// last-refreshed text.
				filterActive = false;
				updateStatusText("");
				// The gap is measured before lastRefreshTime is overwritten. Taps at 0 and 1500 ms
				// make the second one pass forceSync true to refreshAlerts.
				long timeSinceLastRefresh = System.currentTimeMillis() - lastRefreshTime;
				lastRefreshTime = System.currentTimeMillis();
				LocationHelper.startLocationUpdates();
				MyApplication.showToast(getString(R.string.txt_refresh_started_toast), 3);
				// In the full version, navigation index 3 only schedules task 1 and returns,
				// without refreshAlerts or any fragment refresh.
				if (MyApplication.isFullVersion() && actionBar != null && actionBar.getSelectedNavigationIndex() == 3) {
					MyApplication.scheduleTaskWithUid(1, -1);
					return true;
				}
				// The fragment tagged "news" is refreshed only on navigation index 2 and only
				// while attached, and the cast requires it to be a NewsFragment.
				if (actionBar != null && actionBar.getSelectedNavigationIndex() == 2
						&& getFragmentManager().findFragmentByTag("news") != null
						&& !getFragmentManager().findFragmentByTag("news").isDetached()) {
					((NewsFragment) getFragmentManager().findFragmentByTag("news")).refresh();
				}
				refreshAlerts(timeSinceLastRefresh <= 2000);

				// The same rule holds for the eqList fragment on index 0, which must be an
				// EqListFragment.
				if (actionBar != null && actionBar.getSelectedNavigationIndex() == 0
						&& getFragmentManager().findFragmentByTag("eqList") != null
						&& !getFragmentManager().findFragmentByTag("eqList").isDetached()) {
					((EqListFragment) getFragmentManager().findFragmentByTag("eqList")).refresh();
				}
				return true;
			}
			case R.id.action_filterloc: {
				Intent locationIntent = new Intent(this, ActivityLocations.class);
				launchIntent(locationIntent);
				return true;
			}
			case R.id.action_mapsettings: {
				Intent mapSettingsIntent = new Intent(this, ActivityMapSettings.class);
				launchIntent(mapSettingsIntent);
				return true;
			}
			case R.id.action_main: {
				Intent mainIntent = new Intent(this, MainActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent(mainIntent);
				return true;
			}
			case R.id.action_settings_main: {
				Intent mainSettingsIntent = new Intent(this, ActivitySettings.class);
				launchIntent(mainSettingsIntent);
				return true;
			}
			case R.id.action_share: {
				Intent shareIntent = createShareIntent();
				launchIntent(shareIntent);
				return true;
			}
			case R.id.action_legend: {
				Intent legendIntent = new Intent(this, ActivityWebviewLegend.class);
				launchIntent(legendIntent);
				return true;
			}
			case R.id.action_notifysettings: {
				Intent notifyIntent = new Intent(this, ActivitySettingsNotify.class);
				launchIntent(notifyIntent);
				return true;
			}
			case R.id.action_widgets: {
				// The lite version opens its own widget screen. Other versions offer to open the
				// other app at its widgets.
				if (MyApplication.isLiteVersion()) {
					Intent widgetIntent = new Intent(this, ActivityWidgets.class);
					launchIntent(widgetIntent);
				} else {
					showAllQuakesDialog();
				}
				return true;
			}
			case R.id.action_tsunamialerts: {
				Intent tsunamiIntent = new Intent(this, ActivityTsunamiAlerts.class);
				launchIntent(tsunamiIntent);
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	protected void onPause() {
		// The banner is paused before super.onPause and resumed after super.onResume.
		if (bannerAd != null) bannerAd.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerAd != null) bannerAd.resume();
		// The status text is rebuilt on every resume, so the relative time stays current.
		updateStatusText("");
	}

	/**
	 * This hook lets subclasses stop back and handle taps from closing.
	 */
	protected boolean isBackClosable() {
		return true;
	}

	/**
	 * With a panel present, only the panel closes and the activity stays. Without one, the
	 * activity finishes with no exit animation.
	 */
	protected final void closePanel() {
		if (slidingPanel != null) slidingPanel.close();
		else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	protected void closeIfAllowed() {
		if (isBackClosable()) closePanel();
	}

	/**
	 * Replaces any earlier panel content. Inflating with attachToRoot false and adding afterwards
	 * keeps layout params generated for contentHolder. With no sliding_panel_root in the layout it
	 * returns early and rootView stays null.
	 */
	protected void setPanelContent(int contentLayoutId) {
		rootView = findViewById(R.id.sliding_panel_root);
		if (rootView == null) return;
		ViewGroup contentHolder = findViewById(R.id.panel_content);
		contentHolder.removeAllViews();
		contentHolder.addView(getLayoutInflater().inflate(contentLayoutId, contentHolder, false));
	}

	/**
	 * Requires setPanelContent first, since rootView comes from there. The ratios are copied at
	 * setup; later changes to panelWidthRatio or panelHeightRatio do not reach this panel.
	 */
	protected void setupPanel() {
		View dragHandle = findViewById(R.id.panel_drag_handle);
		if (rootView == null || dragHandle == null) return;
		dragHandle.setClickable(true);
		dragHandle.setFocusable(true);
		dragHandle.setOnTouchListener((v, touchEvent) -> onPanelTouch(v, touchEvent));
		View scrollContent = rootView.findViewById(R.id.panel_scroll);
		slidingPanel = new SlidingPanel(this, rootView, dragHandle, scrollContent);
		slidingPanel.setWidthRatio(panelWidthRatio);
		slidingPanel.setHeightRatio(panelHeightRatio);
	}

	/**
	 * The title is the earthquake string, the location, " - " and the distance, which is converted
	 * with UnitConverter.toMiles when unitsMiles is on. The subject adds the relative time. The
	 * message then adds the UTC time, an intensity line with the link, and the app label with its
	 * store address.
	 */
	public final void shareQuake(Quake quake) {
		String quakeLink = Quake.getLink(quake, true);
		String distance = null;
		if (MyApplication.isPrefEnabled("unitsMiles"))
			distance = UnitConverter.toMiles(quake.distanceText);
		else
			distance = quake.distanceText;
		String playStoreUrl;
		String appLabel;
		if (MyApplication.isLiteVersion()) {
			appLabel = "AllQuakes";
			playStoreUrl =
					"https://play.google.com/store/apps/details?id=com.garmetec.allquakes";
		} else {
			appLabel = "Volcanoes & Earthquakes";
			playStoreUrl =
					"https://play.google.com/store/apps/details?id=com.garmetec.garmetec";
		}
		String lineTitle = getString(R.string.txt_earthquake) + quake.location + " - " + distance;
		String subject = lineTitle + " - " + TimeFormat.timeAgo(this, quake.time);
		String subjectAndTime = subject + " - " + ParseUtils.formatTime(quake.time, "EEE, d MMM yyyy HH:mm:ss z", "UTC", true);
		String body = subjectAndTime + "\n" + getString(R.string.txt_intensity) + ": " + quakeLink;
		String message = body + "\n" + "via " + appLabel + " App - " + playStoreUrl;
		launchIntent(ParseUtils.buildShareIntent(subject, message, Quake.getLink(quake, true)));
	}

	/**
	 * Nothing happens unless both text_filter and text_lastrefreshed exist. With predefinedLabel,
	 * labelId -1 swaps in the earthquakes text, and a positive id found by QuakeArea.find swaps in
	 * the template with ###LOCATION### replaced by the area name. In the full version, -2 swaps in
	 * the unconfirmed text. Any swap drops the country suffix. An unknown area keeps the base
	 * text.
	 */
	public void updateFilterLabel(long labelId, boolean predefinedLabel, int minMag) {
		if (findViewById(R.id.text_filter) == null || findViewById(R.id.text_lastrefreshed) == null)
			return;
		if (!filterActive) {
			findViewById(R.id.text_filter).setVisibility(View.GONE);
			findViewById(R.id.text_lastrefreshed).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.text_filter).setVisibility(View.VISIBLE);
			findViewById(R.id.text_lastrefreshed).setVisibility(View.GONE);
			StringBuilder filterInfo = new StringBuilder(getString(R.string.txt_onClick_filter));
			String countryFilter = MyApplication.getStringPref("filterByCountry");
			if (!countryFilter.isEmpty()) {
				filterInfo.append(": ");
				filterInfo.append(ParseUtils.countryName(countryFilter));
			}
			if (predefinedLabel) {
				if (MyApplication.isFullVersion() && labelId == -2) {
					filterInfo = new StringBuilder(getString(R.string.txt_predefinedfilter_unconfirmed));
				}
				if (labelId == -1) {
					filterInfo = new StringBuilder(getString(R.string.txt_predefinedfilter_eqs));
				} else if (labelId > 0) {
					QuakeArea area = QuakeArea.find(labelId);
					if (area != null) {
						String areaName = area.name;
						String filterForText = getString(R.string.txt_eqfilter_for);
						filterInfo = new StringBuilder(filterForText.replace("###LOCATION###", areaName));
					}
				}
			}
			// Date, magnitude and depth parts follow in that order. For example, dateMode 1,
			// minMag 5 and maxDepth 70 with depthAsMax give " - from <short month> <year> - M5+
			// depth <=70 <unit> maximum".
			filterInfo.append(" - ");
			if (dateMode == 2) {
				filterInfo.append(getString(R.string.txt_from));
				filterInfo.append(" ");
				filterInfo.append(startYear);
			} else {
				Calendar filterCalendar = Calendar.getInstance();
				// startMonth is 1-based and Calendar.MONTH is 0-based: startMonth 9 gives index 8,
				// the short name of the ninth month. Day 1, so that today's 31st does not roll a
				// 30-day month over into the next.
				filterCalendar.set(startYear, startMonth - 1, 1);
				if (dateMode == 1) {
					filterInfo.append(getString(R.string.txt_from));
					filterInfo.append(" ");
					filterInfo.append(filterCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
					filterInfo.append(" ");
					filterInfo.append(startYear);
				} else {
					filterInfo.append(startDay);
					filterInfo.append(" ");
					filterInfo.append(filterCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
					filterInfo.append(" ");
					filterInfo.append(startYear);
				}
			}
			// A positive minMag adds a magnitude floor, e.g. 5 becomes " - M5+".
			if (minMag > 0) {
				filterInfo.append(" - M");
				filterInfo.append(minMag);
				filterInfo.append("+");
			}
			// A value of 0 or less, or labelId -2, leaves out the depth part. depthAsMax chooses
			// "<=" with the maximum text; otherwise the label uses ">=" with the minimum text.
			int depthValue = MyApplication.getIntPrefOrZero("maxDepth");
			if (depthValue > 0 && labelId != -2) {
				filterInfo.append(" ");
				filterInfo.append(getString(R.string.txt_depth));
				if (MyApplication.isPrefEnabled("depthAsMax")) {
					filterInfo.append(" <=");
					filterInfo.append(depthValue);
					filterInfo.append(" ");
					filterInfo.append(ParseUtils.depthUnit());
					filterInfo.append(" ");
					filterInfo.append(getString(R.string.txt_maximum));
				} else {
					filterInfo.append(" >=");
					filterInfo.append(depthValue);
					filterInfo.append(" ");
					filterInfo.append(ParseUtils.depthUnit());
					filterInfo.append(" ");
					filterInfo.append(getString(R.string.txt_minimum));
				}
			}
			TextView filterText = findViewById(R.id.text_filter_info);
			filterText.setText(filterInfo.toString());
		}
	}

	/**
	 * emptyStateVisible mirrors the loading flag for updateStatusText. When loading ends,
	 * empty_text becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public void setLoadingState(boolean loading) {
		emptyStateVisible = loading;
		if (!loading) {
			if (findViewById(R.id.empty_progress) != null) findViewById(R.id.empty_progress).setVisibility(View.GONE);
			if (findViewById(R.id.empty_text) != null) findViewById(R.id.empty_text).setVisibility(View.INVISIBLE);
			if (findViewById(R.id.empty_status) != null) findViewById(R.id.empty_status).setVisibility(View.VISIBLE);
		} else {
			if (findViewById(R.id.empty_progress) != null) findViewById(R.id.empty_progress).setVisibility(View.VISIBLE);
			if (findViewById(R.id.empty_text) != null) findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
			if (findViewById(R.id.empty_status) != null) findViewById(R.id.empty_status).setVisibility(View.GONE);
		}
	}

	/**
	 * Premium access, or a roll without a banner, hides every ad area. Because decideAdSlots
	 * grants a banner only when ad_layout exists, and the placeholder only when
	 * ad_placeholder_compact exists, those views are non-null in the branches that use them
	 * without checks. The placeholder branch opens the purchase screen on click and destroys any
	 * banner.
	 */
	public void updateBannerAd() {
		if (MyApplication.hasPremiumAccess()) {
			hideAds();
			return;
		}
		decideAdSlots();
		if (!showBannerAd) {
			hideAds();
			return;
		}
		ViewGroup nativeAdLayout = findViewById(R.id.native_ad_layout);
		ViewGroup bannerAdLayout = findViewById(R.id.ad_layout);
		View noAdsView = findViewById(R.id.ad_placeholder_compact);
		if (nativeAdLayout != null) nativeAdLayout.setVisibility(View.VISIBLE);
		if (showNativeAd) {
			adVisible = false;
			noAdsView.setVisibility(View.VISIBLE);
			noAdsView.setOnClickListener(v -> openPurchase(v));
			bannerAdLayout.setVisibility(View.GONE);
			if (bannerAd != null) {
				detachAd(bannerAd);
				bannerAd = null;
			}
			return;
		}
		adVisible = true;
		if (noAdsView != null) noAdsView.setVisibility(View.GONE);

		bannerAdLayout.setVisibility(View.VISIBLE);
		bannerAdLayout.setOnClickListener(null);

		// drop banner views left over from an earlier call
		for (int i = bannerAdLayout.getChildCount() - 1; i >= 0; i--) {
			// The loop runs backwards so that removing index i does not shift children that have
			// not been visited yet.
			View child = bannerAdLayout.getChildAt(i);
			// Only children carrying the same tag that bannerAd receives at creation are removed;
			// other children of the layout stay.
			Object tag = child.getTag(2131415041);
			if (Boolean.TRUE.equals(tag)) bannerAdLayout.removeViewAt(i);
		}

		// A banner kept from an earlier call is reused, not reloaded. It is detached from its old
		// parent first, because addView throws IllegalStateException for a view that already has a
		// parent.
		if (bannerAd == null) {
			bannerAd = new AdView(this);
			bannerAd.setAdSize(AdSize.BANNER);
			bannerAd.setAdUnitId(MyApplication.isLiteVersion() ? "ca-app-pub-0000000000000000/0000000001" : "ca-app-pub-0000000000000000/0000000002");
			bannerAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (findViewById(R.id.ad_placeholder_compact) != null) {
						findViewById(R.id.ad_placeholder_compact).setVisibility(View.GONE);
					}
					if (findViewById(R.id.ad_layout) != null) {
						findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
					}
					if (findViewById(R.id.native_ad_layout) != null) {
						findViewById(R.id.native_ad_layout).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAdFailedToLoad(LoadAdError errorCode) {
					if (MyApplication.isLiteVersion() || MyApplication.hasPremiumAccess()) {
						hideAds();
					} else {
						View placeholder = findViewById(R.id.ad_placeholder_compact);
						ViewGroup adLayout = findViewById(R.id.ad_layout);
						if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
						if (adLayout != null) adLayout.setVisibility(View.GONE);
						if (findViewById(R.id.native_ad_layout) != null)
							findViewById(R.id.native_ad_layout).setVisibility(View.VISIBLE);
						if (bannerAd != null) {
							detachAd(bannerAd);
							bannerAd = null;
						}
						adVisible = false;
					}
				}
			});
			// This tag lets the cleanup loop above recognise the banner on later calls.
			bannerAd.setTag(2131415041, Boolean.TRUE);
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerAd.loadAd(adRequest);
		} else {
			ViewParent adParent = bannerAd.getParent();
			if (adParent instanceof ViewGroup) ((ViewGroup) adParent).removeView(bannerAd);
		}
		bannerAdLayout.addView(bannerAd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void showUpgradeDialog(int mode) {
		MyApplication.showUpgradeDialog(this, mode);
	}

	/**
	 * This view is independent of the bannerAd field, and this class keeps no reference to it. The
	 * caller must attach it and later call destroy.
	 */
	public AdView createBannerAd(String adUnitId) {
		AdView bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.BANNER);
		bannerAd.setAdUnitId(adUnitId);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);
		return bannerAd;
	}

	/**
	 * The chooser title also serves as the share text. The body is the app label, " App: ", the
	 * title, a newline and the store address.
	 */
	public Intent createShareIntent() {
		String storeUrl;
		String appLabel;
		if (MyApplication.isLiteVersion()) {
			appLabel = "AllQuakes";
			storeUrl = "https://play.google.com/store/apps/details?id=com.garmetec.allquakes";
		} else {
			appLabel = getString(R.string.app_title);
			storeUrl = "https://play.google.com/store/apps/details?id=com.garmetec.garmetec";
		}
		String chooserLabel = getString(MyApplication.isLiteVersion() ? R.string.txt_share_chooser_title_lite : R.string.txt_share_chooser_title_pro);
		String shareBody = appLabel + " App: " + chooserLabel + "\n" + storeUrl;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		return Intent.createChooser(shareIntent, chooserLabel);
	}

	/**
	 * -1 only marks an unknown source position in log lines.
	 */
	public void launchIntent(Intent intentToOpen) {
		launchIntentAt(intentToOpen, -1);
	}

	/**
	 * A null intent is ignored. An intent with no resolving activity, or a start that throws, is
	 * logged at level 2 and not rethrown, so callers never see a start fail.
	 */
	public void launchIntentAt(Intent intentToOpen, int sourceContext) {
		if (intentToOpen == null) return;
		try {
			if (intentToOpen.resolveActivity(getPackageManager()) != null) startActivity(intentToOpen);
			else Logger.log(2, "No handler for intent at position=" + sourceContext + ": " + intentToOpen);
		} catch (android.content.ActivityNotFoundException anfe) {
			Logger.log(2, "ActivityNFEx at pos=" + sourceContext + ": " + intentToOpen + " / " + anfe);
		} catch (Exception exception) {
			Logger.log(2, "Unexpected err at pos=" + sourceContext + ": " + intentToOpen + " / " + exception);
		}
	}

	/**
	 * Without confirmation, the shaking report opens with quakeId and, if set, didNotFeel. With
	 * confirmation, the felt-report list opens with the same id under "eqUid" and with showReports
	 * set.
	 */
	public void openReport(boolean needConfirmation, int quakeId, boolean didNotFeel) {
		if (!needConfirmation) {
			Intent reportIntent = new Intent(this, ActivityShakingReport.class);
			reportIntent.putExtra("quakeId", quakeId);
			if (didNotFeel) reportIntent.putExtra("didNotFeel", true);
			launchIntent(reportIntent);
		} else {
			Intent confirmationIntent = new Intent(getApplicationContext(), ActivityFeltReport.class);
			confirmationIntent.putExtra("showReports", true);
			confirmationIntent.putExtra("eqUid", quakeId);
			launchIntent(confirmationIntent);
		}
	}

	/**
	 * A call made 60 ms after the last accepted one returns false and leaves lastClickTime
	 * unchanged, so the 100 ms window counts from the last accepted call.
	 */
	boolean refreshThrottled(int mode) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime < 100L) return false;
		lastClickTime = System.currentTimeMillis();
		// mode 0 refreshes the count text; any other value refreshes the header text.
		if (mode == 0) updateCountText();
		else updateHeaderText();
		return true;

	}

	/**
	 * An empty target does nothing. A target shorter than 4 characters, or one not starting with
	 * "http", gets the fixed site prefix, plus ?openedFromPro with premium access. For example,
	 * "about" becomes prefix + "about". Unlike launchIntent, a missing browser shows a toast.
	 */
	public final void openWebPage(String targetUri) {
		String webUrl = targetUri;
		if (webUrl.isEmpty()) return;
		if (webUrl.length() < 4 || !webUrl.startsWith("http")) {
			webUrl = "https://www.quakeportal.example/" + webUrl;
			if (MyApplication.hasPremiumAccess() && !webUrl.contains("?openedFromPro")) webUrl = webUrl + "?openedFromPro";
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(webUrl));
		try {
			startActivity(browserIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
			MyApplication.showToast(getString(R.string.txt_activitynf_msg), Toast.LENGTH_LONG);
		}
	}

	void openShakingReport() {
		Intent shakingIntent = new Intent(this, ActivityShakingReport.class);
		launchIntent(shakingIntent);
	}

	/**
	 * The count and header are always refreshed. With a filter active, only the filter label is
	 * redrawn and statusText is ignored.
	 */
	public void updateStatusText(String statusText) {
		updateCountText();
		updateHeaderText();
		if (filterActive) {
			updateFilterLabel(0, false, 0);
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				View filterText = findViewById(R.id.text_filter);
				View refreshText = findViewById(R.id.text_lastrefreshed);
				if (refreshText == null) return;
				// filterActive is read again on the UI thread. If it became true after the check
				// above, the filter view is shown, and while loading the status is left as it is.
				if (!filterActive) {
					if (filterText != null) filterText.setVisibility(View.GONE);
					refreshText.setVisibility(View.VISIBLE);
				} else {
					if (filterText != null) filterText.setVisibility(View.VISIBLE);
					refreshText.setVisibility(View.GONE);
					if (emptyStateVisible) return;
				}

				TextView statusView = refreshText.findViewById(R.id.empty_status);
				if (statusView == null) return;
				// A non-empty statusText is shown as it is; a null one is treated as empty, which
				// means the refresh time is computed.
				String statusOutput = statusText != null ? statusText : "";
				if (statusOutput.isEmpty()) {
					int maxAge = MyApplication.getIntPrefOrZero("maxAge");
					long refreshedTime = 0;
					// The shown minimum magnitude is floored before the lookup, so 4.7 becomes 4.
					// The result is used as a refresh time in seconds.
					refreshedTime = (int) QuakeDownloadPlanner.maxCount((int) Math.floor(MyApplication.getMinMagAllShown()), maxAge);
					// The time is in whole seconds to match refreshedTime.
					long nowTime = (long) Math.floor(System.currentTimeMillis() * 0.001);
					long nowDiffSeconds = nowTime - refreshedTime;
					// times are in seconds; 7776000 s is 90 days
					if (nowDiffSeconds < 7776000L) {
						String refreshedTimePassed = TimeFormat.timeAgo(EarthquakeBaseActivity.this, (int) refreshedTime);
						statusOutput =
								" - " + getString(R.string.txt_lastrefreshed) + " " + refreshedTimePassed + " - ";
					} else if (refreshedTime > 0) {
						Calendar refreshedDate = Calendar.getInstance();
						refreshedDate.setTimeInMillis(refreshedTime * 1000L);
						SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM HH:mm:ss z");
						String dateLabel = dateFormat.format(refreshedDate.getTime());
						statusOutput =
								" - " + getString(R.string.txt_lastrefreshed) + ": " + dateLabel + " - ";
					} else {
						// This branch is reached when refreshedTime is 0 or less. For example, 0
						// gives a difference of the whole current time, which is beyond the
						// window. The text depends on whether refreshIfStale reports that a load
						// started. A task 6 retry then follows 6 s later, for at most 5 tries
						// until event 1 or 7 resets the count.
						if (!MyApplication.refreshIfStale())
							statusOutput = " - " + getString(R.string.txt_noquakes) + " - ";
						else
							statusOutput = " - " + getString(R.string.txt_lastrefreshed_loading) + " - ";
						if (failedLoadCount < 5) {
							failedLoadCount = failedLoadCount + 1;
							new Handler().postDelayed(new Runnable() {
								public void run() {
									MyApplication.scheduleTaskWithUid(6, 0);
								}
							}, 6000);
						}
					}
				}
				statusView.setText(statusOutput);
			}
		});
	}

	void refreshAlerts(boolean forceSync) {
		// Shared debounce through MyApplication.lastUpdateTime: any call within 2000 ms of the
		// previous accepted one does nothing at all, unless it forces the sync.
		if (!forceSync && System.currentTimeMillis() - MyApplication.lastUpdateTime < 2000) return;
		MyApplication.lastUpdateTime = System.currentTimeMillis();

		// Active widgets always get task 16.
		final boolean hasWidget = MyApplication.hasActiveWidgets();
		if (hasWidget) MyApplication.scheduleTask(16);
		// Without braces, the inner if/else is the whole body of this if. So task 0 (or task 6
		// when forced) runs only when no widget is active, or when shouldUpdateWidget holds and
		// countOtherWidgets(this, 0) is positive.
		if (!hasWidget
				|| (MyApplication.shouldUpdateWidget()
				&& WidgetConfigs.countOtherWidgets(this, 0) > 0))
			if (!forceSync) MyApplication.scheduleTask(0);
			else MyApplication.scheduleTask(6);

		// Task 10 runs on every call that passes the first debounce.
		MyApplication.scheduleTask(10);
		// The tasks below run at most once per 60 s, or at once when forced. lastSyncTime is
		// written only at the end, so returning here leaves that window where it was.
		if (!forceSync && System.currentTimeMillis() - MyApplication.lastSyncTime < 60 * 1000) return;

		// Forced syncs use task 7 instead of 3. Task 4 always follows, task 1 only in the full
		// version, and task 23 only with showNewsWeb.
		if (!forceSync) MyApplication.scheduleTask(3);
		else MyApplication.scheduleTask(7);

		MyApplication.scheduleTask(4);
		if (MyApplication.isFullVersion()) MyApplication.scheduleTask(1);

		if (MyApplication.isPrefEnabled("showNewsWeb")) MyApplication.scheduleTask(23);
		MyApplication.lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * This method only loads and never calls show. Once an ad is dismissed, the next one is
	 * requested at once. A failed show, or a failed load, only clears the field, and no retry is
	 * made.
	 */
	public void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, MyApplication.isLiteVersion() ? "ca-app-pub-0000000000000000/0000000003" : "ca-app-pub-0000000000000000/0000000004", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd curInterstitalAd) {
						interstitialAd = curInterstitalAd;
						MyApplication.interstitialLoadedTime = System.currentTimeMillis();
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdClicked() {
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								interstitialAd = null;
								loadInterstitialAd();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								interstitialAd = null;
							}

							@Override
							public void onAdImpression() {
							}

							@Override
							public void onAdShowedFullScreenContent() {
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						interstitialAd = null;
					}
				});
	}
}
