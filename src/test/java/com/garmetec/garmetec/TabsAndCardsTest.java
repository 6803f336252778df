/*
 * Robolectric tests of the main screen's four tabs: quakes, volcanoes and news are stored through
 * the app's data classes and prefs are written first, then MainActivity is built so that its list,
 * map, news and volcano tabs read them. The list filter is checked both directly through
 * EqListFragment.passes and through the choices made on the filter screen. Integer codes sent to
 * ReceiverHolder's receiver stand for background tasks finishing, and each must refresh an already
 * open tab. Row taps open detail cards, whose share, notify and close buttons are then checked.
 * The helpers build every activity the same way and drain the main looper before anything is
 * asserted.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.PlayBilling;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import app.data.Article;
import app.data.Quake;
import app.data.TsunamiAlert;
import app.data.Volcano;
import app.data.VolcanoNews;
import app.location.FeedFragment;
import net.ReceiverHolder;

/** The four tabs over stored rows, and the detail cards they open. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndCardsTest {

	/**
	 * One volcano in the '$'-separated form Volcano.importVolcanoes reads. The leading 101 is its
	 * uid, which the map markers, Volcano.getByUid and the card all look up.
	 */
	private static final String ETNA = "101$Etna$Stratovolcano$Europe's highest volcano$Italy$37.75$14.99$3357$2$5$$$"
			+ "https://volcano.example/etna$1669$Strombolian";

	/**
	 * Builds one '$'-separated quake line for Quake.parseQuakes, timed an hour ago in epoch
	 * seconds. mag10 is the magnitude times ten: 45 shows as "4.5" on the card and 52 as "M5.2" on
	 * the map.
	 */
	private static String quake(int uid, int mag10, String place, String cc) {
		long t = System.currentTimeMillis() / 1000 - 3600;
		return uid + "$0$0$0$" + t + "$" + mag10 + "$ml$105$2$$38.5$23.1$" + place + "$$" + cc + "$0$0$0$0$0";
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() takes the activity through create, start and resume. The idle after it runs the
	 * loads those steps post, so callers can read the lists straight away.
	 */
	private static MainActivity main(Intent intent) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * The main looper is paused in Robolectric, so work posted to it runs only here: everything
	 * due within the next simulated second.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Finds the tab fragment by its tag and returns that fragment's list_items view; the generic
	 * return lets a caller assign it to AbsListView or ListView without a cast. It fails with a
	 * NullPointerException if the fragment or its view does not exist yet.
	 */
	private static <T extends View> T list(MainActivity a, String tag) {
		return a.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_items);
	}

	@Test
	public void listTabShowsTheStoredQuakesAndOpensTheQuakeCard() {
		// Stores M4.5 and M2.1. With the world minimum set to 3, only 1001 passes, so the adapter
		// has 1 row, while the count line still reports both stored quakes.
		Quake.parseQuakes(quake(1001, 45, "Crete", "GR") + "\n" + quake(1002, 21, "Tiny", "GR"), app(), false, 0);
		MyApplication.putDoublePref("defaultMinMagWorld", 3);
		MainActivity a = main(null);
		AbsListView lv = list(a, "eqList");
		assertEquals(1, lv.getAdapter().getCount());
		// the count line tells the stored quakes, the filter hides the small one
		assertEquals("2 " + a.getString(R.string.txt_quakes), ((TextView) a.findViewById(R.id.quakeCount)).getText().toString());

		// The id argument carries the quake uid; the card that opens reports that same uid through
		// getSelectedId.
		lv.performItemClick(null, 0, 1001);
		idle();
		FeedFragment card = (FeedFragment) a.getFragmentManager().findFragmentById(R.id.techContainer);
		assertEquals(1001, card.getSelectedId());
		assertEquals("4.5", ((TextView) card.getView().findViewById(R.id.magnitude)).getText().toString());
		// the system chooser, as a device has it
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(chooser, filter);
		card.getView().findViewById(R.id.reportShare).performClick();
		// The started activity is the chooser; the share intent it wraps travels in EXTRA_INTENT,
		// and its text is what gets checked.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Earthquake: Crete"));
		assertEquals(text.indexOf("1001#reports"), text.lastIndexOf("1001#reports"));   // the link once
		card.getView().findViewById(R.id.closePanel).performClick();
		idle();
		// Closing the card removes its fragment from techContainer altogether, not just its view.
		assertNull(a.getFragmentManager().findFragmentById(R.id.techContainer));

		// refresh from the menu reads the stored quakes again
		Quake.parseQuakes(quake(1003, 52, "Rhodes", "GR"), app(), false, 0);
		// The count is checked without idling, so the menu handler itself must reload the adapter.
		// 1003 is M5.2 and passes the minimum of 3, giving rows 1001 and 1003.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void listFilterFollowsDepthRegionAndFeltPrefs() {
		// An in-memory M2 quake in Greece, 30 km deep and timed now. passes() is called without
		// storing it, so only the prefs decide the result.
		Quake q = new Quake();
		q.magnitude = 2;
		q.depth = 30;
		q.time = System.currentTimeMillis() / 1000;
		q.latitude = 38;
		q.longitude = 23;
		q.countryCode = "GR";
		long now = q.time;
		MyApplication.putDoublePref("defaultMinMagWorld", 3);
		// Prefs pile up within this test: every later assertion still has the minimum of 3 and the
		// felt override set.
		assertFalse(EqListFragment.passes(q, false, now));
		q.felt = true;
		MyApplication.putBoolPref("showAlwaysFeltQuakes", true);
		// A felt quake passes despite M2 < 3 once showAlwaysFeltQuakes is on.
		assertTrue(EqListFragment.passes(q, false, now));

		MyApplication.putIntPref("maxDepth", 20);
		MyApplication.putBoolPref("depthAsMax", true);
		// The felt override does not lift the depth limit: with depthAsMax on, 30 km exceeds
		// maxDepth 20 and the quake fails.
		assertFalse(EqListFragment.passes(q, false, now));
		MyApplication.putBoolPref("depthAsMax", false);
		// With depthAsMax off, the same maxDepth no longer excludes a 30 km quake.
		assertTrue(EqListFragment.passes(q, false, now));

		// Country mode (2) with "IT" rejects the quake coded GR.
		MyApplication.putIntPref("filterMode", 2);
		MyApplication.putStringPref("filterByCountry", "IT");
		assertFalse(EqListFragment.passes(q, false, now));
		// Continent mode (1): the quake passes with continent 4 and fails with 3.
		MyApplication.putIntPref("filterMode", 1);
		MyApplication.putIntPref("filterByContinent", 4);
		assertTrue(EqListFragment.passes(q, false, now));
		MyApplication.putIntPref("filterByContinent", 3);
		assertFalse(EqListFragment.passes(q, false, now));
	}

	@Test
	public void listFollowsTheFilterScreensChoices() throws Exception {
		// Etna is stored so that 3003, in Sicily, can be marked near it. 3003 is also the only
		// line with the extra "w" field and the one later marked under water.
		Volcano.importVolcanoes(ETNA);
		long t = System.currentTimeMillis() / 1000 - 3600;
		Quake.parseQuakes(String.format("3001$0$0$0$%1$d$45$ml$105$2$$31.9$-102.1$Midland, Texas#$$US$0$0$0$0$0\n"
				+ "3002$0$0$0$%1$d$52$ml$105$2$$61.2$-149.9$Anchorage, Alaska#$$US$0$0$0$0$0\n"
				+ "3003$0$0$0$%1$d$40$ml$105$2$$37.7$15.1$Eastern Sicily#$w$IT$0$0$0$0$0", t), app(), false, 0);
		// A level 2 alert tied to quake 3003, for the tsunami mark checked below.
		TsunamiAlert.saveFromJson(new JSONObject().put("uid", 1).put("quakeId", 3003).put("alertLevel", 2));
		// "United States: Texas": the country as the picker stores it, then the state spinner
		MyApplication.putStringPref("filterByCountry", "US");
		MyApplication.putIntPref("filterMode", 2);
		// The screen is built after the prefs are written, so it opens in country mode on US; the
		// state spinner is then set to Texas's index in R.array.US_filter_state.
		ActivityEQFilter f = Robolectric.buildActivity(ActivityEQFilter.class).setup().get();
		idle();
		((Spinner) f.findViewById(R.id.spinnerUSPropertyState)).setSelection(
				Arrays.asList(f.getResources().getStringArray(R.array.US_filter_state)).indexOf("Texas"));
		for (int id : new int[]{R.id.showUSGSstyleTimes_usgs, R.id.layoutXXXXButton_text, R.id.showFlags_no})
			f.findViewById(id).performClick();
		idle();
		// Built after the filter screen's clicks, so its list sees those choices. Of the two US
		// quakes, only the Texas one, 3001, remains.
		MainActivity a = main(null);
		AbsListView lv = list(a, "eqList");
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		TextView title = row.findViewById(R.id.row_title);
		assertEquals("M4.5 Midland, Texas, United States", title.getText().toString());
		assertNull(title.getCompoundDrawablesRelative()[0]);
		assertEquals(View.GONE, row.findViewById(R.id.row_mag).getVisibility());
		// The depth field 105 shows as "10.5 km", and the time is shown in UTC in HH:mm z form.
		assertEquals(ParseUtils.formatTime(t, "HH:mm z", "UTC", false) + " - 10.5 km",
				((TextView) row.findViewById(R.id.row_details)).getText().toString());

		// the marks of quakes under water, near a stored volcano and with a tsunami alert
		for (int id : new int[]{R.id.radio_countryfilter_off, R.id.indicateWater_yes, R.id.radio_showVolcanoIndicators_yes,
				R.id.showTsunamis_yes}) f.findViewById(id).performClick();
		// The filter screen f is still alive, and its clicks take effect on this refresh without
		// any save step. With the country filter off, all three quakes show.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(3, lv.getAdapter().getCount());
		int i = 0;
		while (lv.getAdapter().getItemId(i) != 3003) i++;
		assertTrue(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.row_details)).getText().toString()
				.endsWith(" - Under water - Near Etna - Tsunami alert, level 2"));
		// the volcanoes as the main list
		f.findViewById(R.id.radio_useMainList_volcanoes).performClick();
		// With volcanoes as the main list, the eqList rows are Maps; the only stored volcano gives
		// one row titled Etna.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Etna", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
	}

	@Test
	public void listShowsTheDaysActivityOnceTaskThirteenReportsIt() throws Exception {
		MainActivity a = main(null);
		GlobalActivityGaugeView gauge = a.findViewById(R.id.activity_gauge);
		// The gauge stays hidden until code 11 arrives.
		assertEquals(View.GONE, gauge.getVisibility());
		MyApplication.dailySeismicLevel = 5.5f;   // what task 13 stores before it sends 11
		ReceiverHolder.getReceiver().send(11, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The level is reset only after the two-second idle, so the gauge must have read 5.5 while
		// the message was handled.
		MyApplication.dailySeismicLevel = 0f;
		assertEquals(View.VISIBLE, gauge.getVisibility());
		// currentValue is private, so it is read by reflection and compared within 0.01.
		Field needle = GlobalActivityGaugeView.class.getDeclaredField("currentValue");
		needle.setAccessible(true);
		assertEquals(5.5f, needle.getFloat(gauge), 0.01f);
	}

	@Test
	public void mapTabHasTheStoredQuakesAndVolcanoesAndSelectsTheNotifiedQuake() {
		Volcano.importVolcanoes(ETNA);
		Quake.parseQuakes(quake(2001, 52, "Crete", "GR"), app(), false, 0);
		// A notification intent: eqNote with uid 2001 opens the activity on tab 1, the map, and
		// shows that quake's info window.
		MainActivity a = main(new Intent(app(), MainActivity.class).putExtra("eqNote", true).putExtra("uid", 2001));
		assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
		MapFragment map = (MapFragment) a.getFragmentManager().findFragmentByTag("map");
		assertNotNull(map.volcanoMarkers.get(101));
		assertTrue(map.eqMarkers.get(2001).isInfoWindowShown());
		assertEquals("M5.2 Crete", map.eqMarkers.get(2001).getTitle());

		// volcanoes stored by the volcano task (6) appear on the open map
		Volcano.importVolcanoes("102$Vesuvius$Somma-stratovolcano$Bay of Naples$Italy$40.82$14.43$1281$0$5$$$$79$Plinian");
		ReceiverHolder.getReceiver().send(6, null);
		idle();
		assertNotNull(map.volcanoMarkers.get(102));
	}

	@Test
	public void newsAndVolcanoTabsListRowsStoredWhileOpenAndTheVolcanoCardTogglesNotifications() {
		MainActivity a = main(null);
		// The news tab is open before the article exists, so the one row must come from the code 9
		// refresh, not from the first load.
		a.getActionBar().setSelectedNavigationItem(2);
		idle();
		int now = (int) (System.currentTimeMillis() / 1000);
		Article.saveArticle(2, 0, now, now, 1, "Etna erupts", "Lava", "a.jpg", "", "https://news.example/etna",
				5, "News", "n1", "", "", "");
		// the news download reports its end (9), the volcano load (10)
		ReceiverHolder.getReceiver().send(9, null);
		idle();
		ListView news = list(a, "news");
		assertEquals(1, news.getAdapter().getCount());
		// The same order holds for the volcano tab: Etna and its news are stored only after the
		// tab opens, and code 10 brings them in.
		a.getActionBar().setSelectedNavigationItem(3);
		idle();
		Volcano.importVolcanoes(ETNA);
		VolcanoNews.save(7001, 1, 101, 1, now, 0, "Etna: ash", "Ash plume", "orange", "", "");
		ReceiverHolder.getReceiver().send(10, null);
		idle();
		ListView volcanoes = list(a, "volcanoes");
		assertEquals(1, volcanoes.getAdapter().getCount());

		volcanoes.performItemClick(volcanoes.getChildAt(0), 0, 0);
		idle();
		FeedFragment card = (FeedFragment) a.getFragmentManager().findFragmentByTag("volcano");
		View v = card.getView();
		assertEquals("Etna " + a.getString(R.string.volcano), ((TextView) v.findViewById(R.id.volcano_name)).getText().toString());
		// The star sets notify on volcano 101 in storage and confirms it with a toast.
		v.findViewById(R.id.volcano_favorite).performClick();
		idle();
		assertTrue(Volcano.getByUid(101).notify);
		assertEquals("You will be notified about Etna.", ShadowToast.getTextOfLatestToast());
		// news without a link opens nothing, for premium users too
		PlayBilling.setPurchasedForTest(true);
		v.findViewById(R.id.link_news).performClick();
		// Premium is turned off again before the assertion so that it covers only the click.
		PlayBilling.setPurchasedForTest(false);
		assertNull(shadowOf(a).getNextStartedActivity());
		v.findViewById(R.id.closePanel).performClick();
		idle();
		// Closing removes the card fragment found by the "volcano" tag.
		assertNull(a.getFragmentManager().findFragmentByTag("volcano"));
	}
}
