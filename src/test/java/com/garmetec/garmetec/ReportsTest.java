/*
 * Works the map-layer, map-settings, shaking-report and felt-report screens under Robolectric:
 * each test builds a screen, clicks its views and checks the preferences or database rows that the
 * clicks leave behind. The open helper sets up an activity from an intent and then idles the main
 * looper so posted work has finished before the test reads the screen; intent builds the explicit
 * intent for a screen class. Test data goes in directly through the app's loaders and save
 * methods, and the screens then read it.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeReport;
import com.garmetec.garmetec.s.FaultLoader;
import com.garmetec.garmetec.s.PlateLoader;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	@Test
	public void mapLayersWriteTheirPrefsRefuseSmallerFaultsUnpaidAndFollowTheFaultLoading() {
		ActivityController<ActivityMapLayers> c = Robolectric.buildActivity(ActivityMapLayers.class, intent(ActivityMapLayers.class)).setup();
		ActivityMapLayers a = c.get();
		a.findViewById(R.id.mapType_terrain).performClick();
		a.findViewById(R.id.list_filter_m5).performClick();
		// Terrain writes mapType 3; the M5 filter followed by "all" leaves mapQuickfilter at 0, so
		// the last click wins.
		a.findViewById(R.id.list_filter_all).performClick();
		assertEquals(3, MyApplication.getInt("mapType"));
		assertEquals(0, MyApplication.getInt("mapQuickfilter"));

		// Smaller faults are refused to an unpaid user: the yes click is undone and no stays
		// checked.
		a.findViewById(R.id.showSmallerFaults_yes).performClick();
		assertFalse(MyApplication.getBoolean("showSmallerFaults"));
		assertTrue(((RadioButton) a.findViewById(R.id.showSmallerFaults_no)).isChecked());

		// one fault stored after a trip to another screen: table 7 progress 1 moves the bar to 42%
		c.pause().resume();
		FaultLoader.load("5$1$40$38.1,22.0;38.2,22.3");
		// The bar is read only after idling the main looper, so any progress update the loader
		// posted there has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, ((ProgressBar) a.findViewById(R.id.setupProgress)).getProgress());

		// with the built-in plates and faults stored, the next open shows no loading bar
		PlateLoader.load(ResourceUtils.readRaw(a, R.raw.plates_pb2002));
		FaultLoader.load(ResourceUtils.readRaw(a, R.raw.faultscombined));
		// A fresh screen rather than the one above, so it decides the bar's visibility from what
		// is already stored.
		a = open(ActivityMapLayers.class, intent(ActivityMapLayers.class));
		assertEquals(View.GONE, a.findViewById(R.id.setupProgress).getVisibility());
	}

	@Test
	public void mapSettingsWriteTheMapTypeTheMapReads() {
		ActivityMapSettings a = open(ActivityMapSettings.class, intent(ActivityMapSettings.class));
		RadioGroup types = a.findViewById(R.id.mapSettingsMapType);
		// The second child of the map type group writes mapType 3, the same value the terrain
		// button writes on the layers screen.
		types.getChildAt(1).performClick();
		assertEquals(3, MyApplication.getIntPrefOrZero("mapType"));
	}

	@Test
	public void shakingReportIsStoredAsOwnReportOfTheQuake() {
		Quake q = new Quake();
		q.id = 4711;
		q.magnitude = 5.2;
		q.location = "Crete";
		q.time = 1700000000L;
		// Stored in the earthquakes table so that the report screen finds quake 4711 from the id
		// in its intent.
		Quake.save("earthquakes", q);
		ActivityShakingReport a = open(ActivityShakingReport.class,
				intent(ActivityShakingReport.class).putExtra("quakeId", 4711).putExtra("didNotFeel", true));
		((EditText) a.findViewById(R.id.shakingDescription)).setText("nothing moved");
		a.findViewById(R.id.shakingSave).performClick();

		QuakeReport r = QuakeReport.getOwnReportByQuakeId(4711);
		// didNotFeel gives intensity 1, while magnitude and time are copied from the stored quake
		// rather than typed.
		assertEquals(1, r.intensity);
		assertEquals(5.2, r.mag, 0.001);
		assertEquals("nothing moved", r.description);
		assertEquals(1700000000, r.time);
		assertTrue(r.isConfirmed);
		// Saving also finishes the screen.
		assertTrue(a.isFinishing());

		// a deleted report stays deleted when the quake is reported again
		QuakeReport.markDeleted("own_reports", r);
		// Reporting the same quake twice more must leave exactly one row of its own reports marked
		// deleted.
		for (int i = 0; i < 2; i++)
			QuakeReport.saveOwnReport(0, 4711, 1700000000, 0, 0, 0, 5.2, 2, "", "", true, 0, 0, "", 0);
		assertEquals(1, DatabaseHelper.countRows("own_reports", "deleted=1"));
	}

	@Test
	public void feltReportsListTheReportsOfThatQuake() {
		// saveQuakeReport can move the static pendingCount; putting back the saved value keeps
		// these three reports from showing up as pending in later tests.
		int pending = QuakeReport.pendingCount;
		QuakeReport.saveQuakeReport(1, 77, 100, 38, 22, 4.1, 3, "Athens", "windows rattled");
		QuakeReport.saveQuakeReport(2, 77, 200, 38, 23, 4.1, 4, "Patras", "");
		QuakeReport.saveQuakeReport(3, 78, 300, 38, 23, 3.0, 2, "Sparta", "");
		QuakeReport.pendingCount = pending;
		ActivityFeltReport a = open(ActivityFeltReport.class,
				intent(ActivityFeltReport.class).putExtra("showReports", true).putExtra("eqUid", 77));
		ListView list = a.findViewById(R.id.feltList);
		// Two of the three reports are for quake 77; the third is for quake 78.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Patras, saved second, comes first in the list.
		assertEquals("Patras", ((TextView) row.findViewById(R.id.webcam_place)).getText().toString());
	}
}
