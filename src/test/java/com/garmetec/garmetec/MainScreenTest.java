/*
 * Exercises the main screen's own behaviour under Robolectric, with each test building a fresh
 * MainActivity through main() and advancing the paused main looper with idle() after every action
 * whose effect is posted. clickDrawer finds drawer entries by their displayed title rather than by
 * position, so the tests survive reordering of the drawer. Several tests reach into the activity's
 * package-visible fields and MyApplication statics, resetting throttles such as lastErrorToastTime
 * or lastDialogTime first, because those statics outlive a single test. Background work is
 * observed from outside: started services for the date filter, WorkManager's database for
 * refreshes and the shadow LocationManager for location.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.location.DateFilterDialog;
import app.location.LocationHelper;
import com.garmetec.garmetec.s.EarthquakeStore;
import drawer.DrawerItem;
import net.ReceiverHolder;

/** The main screen's own jobs: start path, drawer, reset, date filter, back, wide layout, panel, load errors, refresh, links, ads, version, permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * setup() runs the activity through create, start and resume, and the one-second idle then
	 * lets the work it posted on the main looper run before the test inspects it.
	 */
	private static MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		// The main looper is paused under Robolectric, so delayed posts such as drawer animations
		// only run when its clock is advanced; one second covers the delays these tests depend on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void clickDrawer(MainActivity a, int label) {
		String title = a.getString(label);
		// Matches on the visible title so a test names its item by string resource, and the first
		// match wins if titles repeat.
		for (int i = 0; i < a.navList.getCount(); i++) {
			if (title.equals(((DrawerItem) a.navList.getItemAtPosition(i)).title)) {
				// A null view is enough because the list's item-click listener is driven by the
				// position and id, both passed as i here.
				a.navList.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reaching here fails the calling test, naming the title that was looked for.
		throw new AssertionError("no drawer item " + title);
	}

	@Test
	public void firstRunGoesThroughWelcomeAndLaterRunsStraightToMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("open_tab", "eq_list");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// getNextStartedActivity pops the queue, so each call sees the next intent once.
		Intent toWelcome = shadowOf(splash).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
		welcome.findViewById(R.id.welcome_start).performClick();
		Intent toMain = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// The deep-link extra from the launcher intent must survive both hops, splash to welcome
		// and welcome to main.
		assertEquals("eq_list", toMain.getStringExtra("open_tab"));
		assertTrue(MyApplication.getBoolPref("first_run_done", false));
		assertTrue(welcome.isFinishing());

		// The second splash run shares the first_run_done preference set by the welcome click,
		// which is why it skips the welcome screen.
		splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void drawerItemStartsItsScreenAndCloses() {
		MainActivity a = main();
		a.drawerLayout.openDrawer(a.navList);
		idle();
		clickDrawer(a, R.string.settings_title);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), next.getComponent().getClassName());
		assertFalse(a.drawerLayout.isDrawerOpen(a.navList));
		// the open drawer's button closes it, and says so
		a.drawerLayout.openDrawer(a.navList, false);
		// The toolbar is the platform's own action bar view, looked up by the android "action_bar"
		// id rather than an app resource.
		Toolbar bar = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar", "id", "android"));
		assertEquals(a.getString(R.string.drawer_close), bar.getNavigationContentDescription().toString());
	}

	@Test
	public void resetClearsTheArchiveAndReportsIt() {
		MainActivity a = main();
		ContentValues row = new ContentValues();
		row.put("uid", 7);
		row.put("time", 1500000000);
		DatabaseHelper.insert("earthquakes_archive", row);
		// Set by hand so the test can see that the reset also clears the filter state, not only
		// the table.
		a.filterActive = true;
		clickDrawer(a, R.string.drawer_reset);
		assertEquals(0, DatabaseHelper.countRows("earthquakes_archive", null));
		// the date filter's line goes with the archive
		assertFalse(a.filterActive);
		assertEquals(a.getString(R.string.message_reset), ShadowToast.getTextOfLatestToast());
		// The reset records a positive value under lClean, which the test checks without assuming
		// its unit.
		assertTrue(MyApplication.getLong("lClean") > 0);
	}

	@Test
	public void dateFilterRunsTheArchiveTaskListsTheArchiveAndClearingReturnsToTheRecentQuakes() {
		Application app = RuntimeEnvironment.getApplication();
		// The first %d fills the id the list assertions check and the second a time in seconds;
		// the rest of the line is the same for both quakes.
		String line = "%d$0$0$0$%d$45$ml$105$2$$38.5$23.1$Crete$$GR$0$0$0$0$0";
		// 3001 is dated an hour before now, so it counts as a recent quake, while 3002 goes only
		// into the archive table.
		Quake.parseQuakes(String.format(line, 3001, System.currentTimeMillis() / 1000 - 3600), app, false, 0);
		EarthquakeStore.importArchive(String.format(line, 3002, 1504656000), "earthquakes_archive", false);
		// years old: the age limit is not applied to the archive
		MyApplication.putIntPref("maxAge", 86400);
		MainActivity a = main();
		EqListFragment list = (EqListFragment) a.getFragmentManager().findFragmentByTag("eqList");
		// Calling onOptionsItemSelected directly skips inflating the menu; the RoboMenuItem only
		// has to carry the id.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_date));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DateFilterDialog);
		// The positive button applies the dialog's preset date without any picker input.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent task = shadowOf(app).getNextStartedService();
		while (task != null && task.getIntExtra("taskId", -1) != 8) task = shadowOf(app).getNextStartedService();
		assertNotNull(task);
		// Year, month and day must match the date of quake 3002, which the list then shows first.
		assertEquals(2017, task.getIntExtra("year", 0));
		assertEquals(9, task.getIntExtra("month", 0));
		assertEquals(6, task.getIntExtra("day", 0));
		assertEquals(3002, list.listAdapter.getItem(0).id);
		// the task's report (here: no server) shows the filter line; the list stays on the archive
		ReceiverHolder.getReceiver().send(2, Bundle.EMPTY);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_filter).getVisibility());
		assertEquals(3002, list.listAdapter.getItem(0).id);

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_date));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(a.filterActive);
		assertEquals(3001, list.listAdapter.getItem(0).id);

		// a refresh leaves the archive as Clear does
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_date));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3002, list.listAdapter.getItem(0).id);
		// After re-applying the filter, a refresh must drop dateFilterSet and show 3001 again,
		// just as Clear did.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		idle();
		assertFalse(a.dateFilterSet);
		assertEquals(3001, list.listAdapter.getItem(0).id);
	}

	@Test
	public void backWalksTheTabHistoryBeforeLeaving() {
		MainActivity a = main();
		ActionBar bar = a.getActionBar();
		// Showing a quake on the map switches to tab 1 and records tab 0 in the history.
		a.showEqOnMap(5);
		idle();
		assertEquals(1, bar.getSelectedNavigationIndex());
		bar.setSelectedNavigationItem(2);
		idle();
		assertEquals(2, a.listMode);

		// Each back press pops one tab until the history is empty; only the third press, at tab 0,
		// finishes the activity.
		a.onBackPressed();
		assertEquals(1, bar.getSelectedNavigationIndex());
		a.onBackPressed();
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp")
	public void wideLayoutSplitsAndTheHandleCollapsesTheListPanel() {
		MyApplication.putBoolPref("useWideLayout", true);
		MainActivity a = main();
		View left = a.findViewById(R.id.panelLeft);
		View container = a.findViewById(R.id.splitContainer);
		assertNotNull(a.findViewById(R.id.mapContainer));
		// The two panels share the container's width, with only the divider between them taken
		// out.
		assertEquals(container.getWidth() - a.findViewById(R.id.splitDivider).getWidth(),
				left.getWidth() + a.findViewById(R.id.panelRight).getWidth());

		View handle = a.findViewById(R.id.splitHandle);
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP with equal down and event times acts as a tap at x=5, y=100 on the
		// handle.
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 100, 0));
		idle();
		assertEquals(View.GONE, left.getVisibility());
		// a configuration change keeps the map panel at the full width
		a.onConfigurationChanged(a.getResources().getConfiguration());
		idle();
		// With the list panel gone, the map panel alone equals the container's width, with no
		// divider subtracted.
		assertEquals(container.getWidth(), a.findViewById(R.id.panelRight).getWidth());

		// Back first reopens the collapsed panel instead of leaving the screen.
		a.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void closingThePanelThenLeavingBeforeItsFadeEndsStillRemovesIt() {
		// The same field line as the date filter test, with id 3001 dated an hour ago, so
		// showEqById can find it.
		Quake.parseQuakes("3001$0$0$0$" + (System.currentTimeMillis() / 1000 - 3600) + "$45$ml$105$2$$38.5$23.1$Crete$$GR$0$0$0$0$0",
				RuntimeEnvironment.getApplication(), false, 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		idle();
		a.showEqById(3001, 0);
		idle();
		assertNotNull(a.getFragmentManager().findFragmentById(R.id.techContainer));
		a.onBackPressed();
		// Pausing, saving state and stopping before idle() means the panel's removal runs only
		// after state was saved, yet the fragment must still be gone afterwards.
		c.pause().saveInstanceState(new Bundle()).stop();
		idle();
		assertNull(a.getFragmentManager().findFragmentById(R.id.techContainer));
	}

	@Test
	public void aLoadErrorIsToastedOnceInTenSecondsAndTheFilterLineNamesADepthMinimum() {
		MainActivity a = main();
		// only this test's events
		ReceiverHolder.getInstance().setListener(null);
		ShadowToast.reset();
		MyApplication.lastErrorToastTime = 0;
		Bundle err = new Bundle();
		err.putString("err", "no connection");
		// Two errors at the same moment: the second falls within ten seconds of the first and is
		// not toasted.
		a.onAppEvent(2, err);
		a.onAppEvent(2, err);
		idle();
		assertEquals(1, ShadowToast.shownToastCount());

		MyApplication.putIntPref("maxDepth", 100);
		a.filterActive = true;
		// With filterActive set and maxDepth at 100, the status line must end with the depth
		// minimum in kilometres.
		a.updateStatusText("");
		assertTrue(((TextView) a.findViewById(R.id.text_filter_info)).getText().toString().endsWith(" >=100 km min."));
	}

	@Test
	public void twoRefreshTapsForceTheQuakeAndReportDownloads() throws Exception {
		MainActivity a = main();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		// Two taps in a row make a forced refresh, and the gate keys of both queued jobs appear
		// below.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		WorkManagerImpl wm = WorkManagerImpl.getInstance(a);
		WorkSpecDao dao = wm.getWorkDatabase().workSpecDao();
		Set<String> gates = new HashSet<>();
		CountDownLatch read = new CountDownLatch(1);
		// queued behind the enqueues, off the main thread that Room refuses
		wm.getWorkTaskExecutor().executeOnBackgroundThread(() -> {
			// Reads every queued work spec's input and collects its gate_key, so the check does
			// not depend on the order of the jobs.
			for (WorkSpec w : dao.getWorkSpecs(dao.getAllWorkSpecIds())) gates.add(w.input.getString("gate_key"));
			read.countDown();
		});
		// The latch makes the test thread wait for the background read, and it also makes the set
		// filled there visible here.
		read.await();
		assertTrue(gates.contains("task_6"));
		assertTrue(gates.contains("task_7"));
	}

	@Test
	public void linksWithoutAnAppFallBackToTheWebStoreOrSaySo() {
		MainActivity a = main();
		// With activity checking on, starting an intent that nothing resolves throws, so
		// openWebPage must handle that and show the not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.openWebPage("https://www.quakeportal.example/x");
		idle();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.txt_activitynf_msg)));

		// no store app: the other app's store page opens in the browser
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		// Registers only a browser for https VIEW intents, so the store link can resolve nowhere
		// but the web page.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_widgets));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The store page's URL must reach the browser as the intent's data.
		assertEquals("https://play.google.com/store/apps/details?id=com.garmetec.allquakes",
				shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void listViewItemAsksForLocationFirstWhenNeverAsked() {
		MainActivity a = main();
		// Forced off so the request goes through the platform permission path, where the shadow
		// activity records it.
		LocationHelper.hasGoogleLocation = false;
		assertNull(shadowOf(a).getLastRequestedPermission());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_view));
		// Request code 0 is the location request code, the same one the permission result test
		// answers below.
		assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
	}

	@Test
	public void adsRunTheirPathAndNoAdIsShown() {
		MainActivity a = main();
		// The ad container stays hidden and no interstitial is created.
		assertEquals(View.GONE, a.findViewById(R.id.ad_layout).getVisibility());
		assertFalse(a.adVisible);
		assertNull(a.interstitialAd);
	}

	@Test
	public void versionItemComparesWithTheServersLatestVersion() {
		MainActivity a = main();
		// The version strings are compared part by part as numbers: 2.24.0 is newer than the
		// version named in the second title, 2.23.3.
		MyApplication.latestVersion = "2.24.0";
		clickDrawer(a, R.string.tools_version);
		ShadowAlertDialog upgrade = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Version 2.24.0 is available", upgrade.getTitle().toString());

		MyApplication.latestVersion = "2.9.1";
		clickDrawer(a, R.string.tools_version);
		// 2.9.1 must count as older than 2.23.3 because 9 < 23, although as plain text "2.9.1"
		// sorts after "2.23.3".
		assertEquals("Version 2.23.3 is the latest.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backInTheAppOnePromptAResumeThenLocationIsAskedExplainedAndAGrantStartsIt() throws Exception {
		// LocationHelper keeps its client in a static; one left by an earlier test would skip the set-up
		java.lang.reflect.Field f = LocationHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Setting the static field to null makes the next activity create its LocationHelper
		// afresh.
		f.set(null, null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		ShadowActivity sa = shadowOf(a);
		// the prompts wait until the app has run for 30 s, the upgrade prompt its interval after an earlier one
		f = MyApplication.class.getDeclaredField("startTime");
		f.setAccessible(true);
		// Backdating startTime by 60 s puts the app past the 30 s wait, and a lastDialogTime of 0
		// puts it past the upgrade interval.
		f.set(null, System.currentTimeMillis() - 60000);
		MyApplication.lastDialogTime = 0;
		// The first return shows only the upgrade prompt; the location request must not appear at
		// the same time.
		c.pause().stop().restart().start().resume();
		assertEquals(a.getString(R.string.dialog_upgrade_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(sa.getLastRequestedPermission());
		// the next return asks for the location
		c.pause().stop().restart().start().resume();
		// Cleared after the second return so the explanation dialog below is not held back by the
		// interval.
		MyApplication.lastDialogTime = 0;
		ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
		assertEquals(0, req.requestCode);
		// The request stamps lastLocationPermission, so later returns can tell that the user has
		// already been asked.
		assertTrue(MyApplication.getLong("lastLocationPermission") > 0);

		// Once asked, a further request shows an explanation dialog instead of asking again.
		a.requestLocationPermission();
		assertEquals(a.getString(R.string.enable_position_info),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		LocationManager lm = (LocationManager) a.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(46.5);
		fix.setLongitude(7.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Only the first requested permission is granted; the granted coarse permission and the
		// known network fix are enough for the location to be read.
		a.onRequestPermissionsResult(0, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		idle();
		assertEquals(46.5, LocationHelper.getLatitude(), 1e-9);
		// The fix is both held by LocationHelper and stored in the lastLat preference.
		assertEquals(46.5, MyApplication.getDoublePref("lastLat"), 1e-9);

		// a second start before the first fix leaves one request, which the fix ends
		LocationHelper.startLocationUpdates();
		// The second call must not add another listener while the first request is still waiting.
		LocationHelper.startLocationUpdates();
		shadowOf(lm).simulateLocation(LocationManager.PASSIVE_PROVIDER, fix);
		idle();
		// No passive listeners remain after the fix, so exactly one was registered and the fix
		// removed it.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());
	}
}
