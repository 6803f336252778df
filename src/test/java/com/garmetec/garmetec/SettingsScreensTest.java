/*
 * Drives the filter and notification settings screens under Robolectric and checks that each
 * control writes its preference, that paid options snap back for an unpaid user, and that distance
 * dialogs keep only values in range. Before each test a DataServer is started on a new temporary
 * folder, its address is stored as serverAddress and POST_NOTIFICATIONS is granted; the server is
 * stopped after the test. The open, click and typeDistance helpers all idle the main looper after
 * acting, so click handlers, dialogs and posted work have run before the assertions read
 * preferences or views.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.location.CountryPickerDialog;
import stubs.server.DataServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * A new empty folder for each test, which the server serves from.
	 */
	@Rule public TemporaryFolder data = new TemporaryFolder();
	private DataServer server;

	@Before
	public void localServer() throws Exception {
		server = DataServer.start(data.getRoot(), 0);
		MyApplication.putStringPref("serverAddress", server.address());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static <T extends Activity> T open(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a value into the latest dialog's field and presses OK; true if the dialog stayed open. */
	private static boolean typeDistance(int field, String value) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A dialog that rejects the value stays open, so isShowing tells rejection from
		// acceptance.
		return d.isShowing();
	}

	@Test
	public void filterControlWritesPrefAndResumeShowsIt() {
		ActivityEQFilter a = open(ActivityEQFilter.class);
		click(a, R.id.showFlags_no);
		click(a, R.id.maxAge_week);
		assertFalse(MyApplication.isPrefEnabled("showFlags"));
		// A week is stored in seconds: 7 × 86400 = 604800.
		assertEquals(604800, MyApplication.getIntPrefOrZero("maxAge"));
		// free users get magnitude 3 at least for ranges above a day
		assertEquals(3.0, MyApplication.getDoublePref("defaultMinMagWorld"), 1e-9);
		// A second screen built from scratch reads the stored preferences back, so its checked
		// radios prove the screen restores what was written.
		ActivityEQFilter b = open(ActivityEQFilter.class);
		assertTrue(((RadioButton) b.findViewById(R.id.showFlags_no)).isChecked());
		assertTrue(((RadioButton) b.findViewById(R.id.maxAge_week)).isChecked());
	}

	@Test
	public void refreshIntervalSchedulesPeriodicRefresh() throws Exception {
		ActivityEQFilter a = open(ActivityEQFilter.class);
		click(a, R.id.radio_updatedata_15);
		assertEquals(15, MyApplication.getIntPrefOrZero("backgroundUpdateIntv"));
		Context ctx = RuntimeEnvironment.getApplication();
		List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("periodic_quake_refresh").get();
		// Picking 15 enqueues one periodic unique work that is still pending; picking manual
		// cancels it, and the same record then reads CANCELLED.
		assertEquals(1, work.size());
		assertFalse(work.get(0).getState().isFinished());
		click(a, R.id.radio_updatedata_manual);
		work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("periodic_quake_refresh").get();
		assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
	}

	@Test
	public void filterDistanceDialogTakesValueInRangeOnly() {
		ActivityEQFilter a = open(ActivityEQFilter.class);
		// unset, the distance shown is the one the list uses
		assertEquals("25 km", ((TextView) a.findViewById(R.id.text_maxDistanceLabel)).getText().toString());
		assertEquals(25, MyApplication.getIntPrefOrZero("maxDistance"));
		click(a, R.id.text_maxDistanceLabel);
		// 3001 is refused: the dialog stays open and the preference keeps 25. 100 is taken, the
		// dialog closes and the label follows.
		assertTrue(typeDistance(R.id.textdist, "3001"));
		assertEquals(25, MyApplication.getIntPrefOrZero("maxDistance"));
		assertFalse(typeDistance(R.id.textdist, "100"));
		assertEquals(100, MyApplication.getIntPrefOrZero("maxDistance"));
		assertEquals("100 km", ((TextView) a.findViewById(R.id.text_maxDistanceLabel)).getText().toString());
	}

	@Test
	public void notifyDistanceDialogTakesValueInRangeOnly() {
		MyApplication.putBoolPref("unitsMiles", true);
		// 805 km is stored while miles are shown: 805 / 1.609 ≈ 500, the value the dialog is
		// prefilled with.
		MyApplication.putIntPref("notifyMaxDist", 805);
		ActivitySettingsNotify a = open(ActivitySettingsNotify.class);
		click(a, R.id.textDistLoc);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("500", ((EditText) d.findViewById(R.id.editDialogDistance)).getText().toString());
		// 19 miles is refused and 805 remains; 100 miles is taken and stored back in km as 161
		// (100 × 1.609 ≈ 160.9).
		assertTrue(typeDistance(R.id.editDialogDistance, "19"));
		assertEquals(805, MyApplication.getIntPrefOrZero("notifyMaxDist"));
		assertFalse(typeDistance(R.id.editDialogDistance, "100"));
		assertEquals(161, MyApplication.getIntPrefOrZero("notifyMaxDist"));
	}

	@Test
	public void premiumFilterOptionsRefuseUnpaidUser() {
		ActivityEQFilter a = open(ActivityEQFilter.class);
		// Depth filtering and magnitude-type display are paid options: each click is reverted and
		// the default radio checked again.
		click(a, R.id.radio_filter_depth100km);
		assertEquals(0, MyApplication.getIntPrefOrZero("maxDepth"));
		assertTrue(((RadioButton) a.findViewById(R.id.radio_filter_depth_none)).isChecked());
		click(a, R.id.radio_showMagType_yes);
		assertFalse(MyApplication.getBoolPref("showMagType", false));
		assertTrue(((RadioButton) a.findViewById(R.id.radio_showMagType_no)).isChecked());
		SeekBar world = a.findViewById(R.id.minmagw_sb);
		world.setProgress(5);
		// setProgress does not end a touch, so the test calls onStopTrackingTouch itself, which is
		// where the screen saves the value; progress 5 is expected to give 2.5.
		shadowOf(world).getOnSeekBarChangeListener().onStopTrackingTouch(world);
		assertEquals(2.5, MyApplication.getDoublePref("defaultMinMagWorld"), 1e-9);
	}

	@Test
	public void notifyControlsWritePrefsAndPremiumOnesRefuseUnpaidUser() {
		ActivitySettingsNotify a = open(ActivitySettingsNotify.class);
		// The M3 tsunami level writes 3 and the quiet mode yes button writes true.
		click(a, R.id.tsunamiMinLevelMag3);
		click(a, R.id.quietModeYes);
		assertEquals(3, MyApplication.getIntPrefOrZero("notifyTsunamisMinLevel"));
		assertTrue(MyApplication.isPrefEnabled("quietMode"));
		// Alerts for unconfirmed quakes need the purchase, so this click is reverted.
		click(a, R.id.unconfirmedNotifyYes);
		assertFalse(MyApplication.isPrefEnabled("notifyUnconfQuakes"));
		assertTrue(((RadioButton) a.findViewById(R.id.unconfirmedNotifyNo)).isChecked());
		// local alerts without location permission: the choice is undone, its settings stay hidden
		click(a, R.id.notifyLocalYes);
		assertFalse(MyApplication.isPrefEnabled("notifyEarthquakesLocal"));
		assertTrue(((RadioButton) a.findViewById(R.id.notifyLocalNo)).isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.layoutNotifyLocal).getVisibility());
		SeekBar world = a.findViewById(R.id.seekBarMinMagWorld);
		world.setProgress(0);
		// Progress 0 on this screen's seekbar is expected to save 4.0.
		shadowOf(world).getOnSeekBarChangeListener().onStopTrackingTouch(world);
		assertEquals(4.0, MyApplication.getDoublePref("notifyMinMagWorld"), 1e-9);
	}

	@Test
	public void customSoundThatCannotBeLoadedShowsTheDefaultName() {
		// A media URI that cannot be loaded here, so the screen shows the default sound's name.
		MyApplication.putStringPref("customSound", "content://media/external/audio/media/999");
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);   // sound options are for Android 7 and older
		ActivitySettingsNotify a;
		try {
			a = open(ActivitySettingsNotify.class);
		} finally {
			// SDK_INT is restored in finally, so a failing setup cannot leave later tests on API
			// 25; the screen built its sound options while it read 25.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		RadioButton custom = a.findViewById(R.id.customSound);
		String shown = a.getString(R.string.settings_notification_sound_select)
				.replace("###SOUNDNAME###", a.getString(R.string.settings_notification_sound_default));
		assertEquals(shown, custom.getText().toString());
		click(a, R.id.pickerBtn);
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/external/audio/media/998"));
		// A picked sound that also cannot be loaded keeps the default name in the label.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
		assertEquals(shown, custom.getText().toString());
	}

	@Test
	public void bannerTellsAlertsActiveWhileTheFeedIsKeptFresh() {
		MyApplication.lastAlertTime = System.currentTimeMillis();   // the feed was downloaded just now
		ActivitySettingsNotify a = open(ActivitySettingsNotify.class);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));   // the banner redraws
		assertEquals(a.getString(R.string.label_notification_active), ((TextView) a.findViewById(R.id.notifyActive)).getText().toString());
	}

	@Test
	public void testButtonPostsNotification() {
		ActivitySettingsNotify a = open(ActivitySettingsNotify.class);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		click(a, R.id.sendTestButton);
		// One notification after the test button; the permission it needs was granted before the
		// test.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void continentPickAfterAllTurnsContinentFilterBackOn() {
		ActivityController<ActivityEQFilter> c = Robolectric.buildActivity(ActivityEQFilter.class).setup();
		ActivityEQFilter a = c.get();
		// Airport filtering first, so the continent pick has to switch filterMode back.
		click(a, R.id.radio_countryfilter_airport);
		Spinner continents = a.findViewById(R.id.spinnerContinentFilter);
		continents.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Each selection is idled before the next, so the listener's callback for 0 has run before
		// 3 is chosen.
		continents.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, MyApplication.getIntPrefOrZero("filterByContinent"));
		// 1 is the mode that the continent pick switches filterMode to.
		assertEquals(1, MyApplication.getIntPrefOrZero("filterMode"));
		// back from another screen, the spinners' stored positions are no pick of the user's
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MyApplication.getIntPrefOrZero("filterMode"));
	}

	@Test
	public void countryPickerSetsCountryFilter() {
		ActivityEQFilter a = open(ActivityEQFilter.class);
		click(a, R.id.radio_countryfilter_country);
		// The country radio shows CountryPickerDialog as a fragment tagged "COUNTRY_PICKER".
		CountryPickerDialog picker = (CountryPickerDialog) a.getFragmentManager().findFragmentByTag("COUNTRY_PICKER");
		ListView list = ((AlertDialog) picker.getDialog()).getListView();
		int i = 0;
		while (!"France".equals(list.getAdapter().getItem(i))) i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
		// France is stored by its code, and filterMode 2 is the country mode.
		assertEquals("FR", MyApplication.getStringPref("filterByCountry"));
		assertEquals(2, MyApplication.getIntPrefOrZero("filterMode"));
		assertTrue(((TextView) a.findViewById(R.id.filterbyCountryText)).getText().toString().contains("France"));
	}
}
