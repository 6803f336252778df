/*
 * Covers the secondary screens, each opened on its own: a web page and legend loaded from a local
 * DataServer, the settings and locations screens, in-app purchase and premium alerts, the gauge
 * view's needle and the backup agent. Before each test a DataServer is started on the
 * TemporaryFolder's root and its address is stored as the serverAddress preference, so that
 * screens loading data use the files the test writes there. Screens that load on a thread are
 * polled with waitFor, which sleeps and idles the main looper until a condition holds.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.data.QuakeArea;
import stubs.server.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

	/**
	 * A new empty folder for each test; files written under it are what the server serves.
	 */
	@Rule public TemporaryFolder data = new TemporaryFolder();
	private DataServer server;

	@Before
	public void localServer() throws Exception {
		// Port 0 is passed through to DataServer, and address() then gives the address the app
		// must use.
		server = DataServer.start(data.getRoot(), 0);
		MyApplication.putStringPref("serverAddress", server.address());
	}

	@After
	public void stop() {
		server.stop();
	}

	private static <T extends Activity> T open(Intent intent, Class<T> c) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		// idle() runs only the tasks already due; it does not advance the clock.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static <T extends Activity> T open(Class<T> c) {
		return open(new Intent(RuntimeEnvironment.getApplication(), c), c);
	}

	/** Runs the main looper until the loader thread's result has been posted and shown. */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, so about five seconds; it returns without failing when time
		// runs out and leaves the result to the assertions that follow.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void webviewShowsThePageFromTheServer() throws Exception {
		// The file's path under the served folder matches the path of the URL passed below.
		File page = new File(data.getRoot(), "app/info.html");
		page.getParentFile().mkdirs();
		Files.writeString(page.toPath(), "<html><body>About the app</body></html>");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebview.class)
				.putExtra("URL", "https://www.content.example/app/info.html").putExtra("title", "About");
		ActivityWebview a = open(intent, ActivityWebview.class);
		ShadowWebView web = shadowOf((android.webkit.WebView) a.findViewById(R.id.webView1));
		// The page arrives by loadDataWithBaseURL once the loader's result is posted, so its
		// presence marks the end of loading.
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);

		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("About the app"));
		assertEquals(android.view.View.GONE, a.findViewById(R.id.loadingScreen).getVisibility());
		assertEquals("About", a.getTitle().toString());
	}

	@Test
	public void legendShowsTheErrorTextWhenTheServerFails() throws Exception {
		// Nothing is written to the served folder, so the legend's request fails and the screen
		// shows the request error text.
		ActivityWebviewLegend a = open(ActivityWebviewLegend.class);
		TextView status = a.findViewById(R.id.tvLoading);
		String error = a.getString(R.string.error_perform_request);
		waitFor(() -> error.contentEquals(status.getText()));

		assertEquals(error, status.getText().toString());
		assertEquals(android.view.View.GONE, a.findViewById(R.id.pbLoading).getVisibility());
	}

	@Test
	public void generalSettingsAreStored() {
		ActivityController<ActivitySettings> c = Robolectric.buildActivity(ActivitySettings.class).setup();
		ActivitySettings a = c.get();
		a.findViewById(R.id.settingsUnitsMiles).performClick();
		a.findViewById(R.id.newsCategoriesQuakes).performClick();
		((EditText) a.findViewById(R.id.newsLanguages)).setText(" de, en ");
		// pause() is where the screen stores its fields; the preferences are read only after it.
		c.pause();

		assertTrue(MyApplication.isPrefEnabled("unitsMiles"));
		assertEquals(2, MyApplication.getIntPrefOrZero("showNewsWebCategories"));
		// The spaces around the entered languages are trimmed before storing.
		assertEquals("de, en", MyApplication.getStringPref("newsLanguages"));
	}

	@Test
	public void locationsAreAddedSwitchedOffAndRemoved() {
		ActivityLocations a = open(ActivityLocations.class);
		((EditText) a.findViewById(R.id.locationName)).setText("Home");
		((EditText) a.findViewById(R.id.locationLat)).setText("47.5");
		((EditText) a.findViewById(R.id.locationLon)).setText("8.5");
		((EditText) a.findViewById(R.id.locationRadius)).setText("100");
		a.findViewById(R.id.locationAdd).performClick();

		QuakeArea[] areas = QuakeArea.all();
		assertEquals(1, areas.length);
		assertEquals("Home", areas[0].name);
		assertEquals(100, areas[0].radiusKm, 0.001);

		ListView list = a.findViewById(R.id.locationList);
		// A ListView shown under Robolectric has no child rows until populateItems lays them out,
		// and getChildAt(0) needs them.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.locationEnabled).performClick();
		assertFalse(QuakeArea.all()[0].enabled);

		list.getChildAt(0).findViewById(R.id.locationRemove).performClick();
		assertEquals(0, QuakeArea.all().length);
	}

	@Test
	public void buyingPremiumLeavesItUnpaid() {
		ActivityIAP a = open(ActivityIAP.class);
		a.findViewById(R.id.iapBuy).performClick();

		assertFalse(MyApplication.hasPremiumAccess());
		assertEquals(a.getString(R.string.iap_unavailable), ((TextView) a.findViewById(R.id.iapStatus)).getText().toString());
	}

	@Test
	public void premiumAlertsLeadToThePurchaseScreen() {
		ActivityPremiumAlerts a = open(ActivityPremiumAlerts.class);
		a.findViewById(R.id.premiumAlertsUpgrade).performClick();
		assertEquals(ActivityIAP.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gaugeNeedleFollowsTheValue() {
		GlobalActivityGaugeView gauge = new GlobalActivityGaugeView(RuntimeEnvironment.getApplication(), null);
		gauge.layout(0, 0, 200, 200);
		final float[] needle = new float[4];
		// Keeps only the coordinates of the last line drawn, which the existing comment says is
		// the needle.
		Canvas canvas = new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				needle[0] = x0; needle[1] = y0; needle[2] = x1; needle[3] = y1; // the needle is drawn last
			}
		};

		gauge.setActivityIndex(10f);
		// Two seconds of looper time let the needle's movement finish before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		gauge.draw(canvas);
		// Pointing right means the end lies more than 10 px to the right of the start and both
		// ends sit within 1 px of the same height.
		assertTrue("needle points right", needle[2] > needle[0] + 10 && Math.abs(needle[3] - needle[1]) < 1);

		gauge.setActivityIndex(0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		gauge.draw(canvas);
		assertTrue("needle points left", needle[2] < needle[0] - 10 && Math.abs(needle[3] - needle[1]) < 1);
	}

	@Test
	public void backupAgentCoversThePreferenceFileTheAppWrites() {
		// Written before the agent is set up, so the agent can find the value in the preferences
		// file it covers.
		MyApplication.putBoolPref("unitsMiles", true);
		Robolectric.setupBackupAgent(MyBackupAgent.class);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(MyBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		// The preferences file name here must be the one MyApplication writes, or the backup would
		// leave the value out.
		assertTrue(app.getSharedPreferences("com.garmetec.app.PREFERENCES", 0).getBoolean("unitsMiles", false));
	}
}
