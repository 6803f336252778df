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
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.data.Article;
import app.data.Quake;
import app.data.Volcano;
import app.location.FeedFragment;
import net.ReceiverHolder;

/** The four tabs over stored rows, and the detail cards they open. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndCardsTest {

	private static final String ETNA = "101$Etna$Stratovolcano$Europe's highest volcano$Italy$37.75$14.99$3357$2$5$$$"
			+ "https://volcano.example/etna$1669$Strombolian";

	private static String quake(int uid, int mag10, String place, String cc) {
		long t = System.currentTimeMillis() / 1000 - 3600;
		return uid + "$0$0$0$" + t + "$" + mag10 + "$ml$105$2$$38.5$23.1$" + place + "$$" + cc + "$0$0$0$0$0";
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity main(Intent intent) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ListView list(MainActivity a, String tag) {
		return a.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_items);
	}

	@Test
	public void listTabShowsTheStoredQuakesAndOpensTheQuakeCard() {
		Quake.parseQuakes(quake(1001, 45, "Crete", "GR") + "\n" + quake(1002, 21, "Tiny", "GR"), app(), false, 0);
		MyApplication.putDoublePref("defaultMinMagWorld", 3);
		MainActivity a = main(null);
		ListView lv = list(a, "eqList");
		assertEquals(1, lv.getAdapter().getCount());
		// the count line tells the stored quakes, the filter hides the small one
		assertEquals("2 " + a.getString(R.string.txt_quakes), ((TextView) a.findViewById(R.id.quakeCount)).getText().toString());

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
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Earthquake: Crete"));
		assertEquals(text.indexOf("1001#reports"), text.lastIndexOf("1001#reports"));   // the link once
		card.getView().findViewById(R.id.closePanel).performClick();
		idle();
		assertNull(a.getFragmentManager().findFragmentById(R.id.techContainer));

		// refresh from the menu reads the stored quakes again
		Quake.parseQuakes(quake(1003, 52, "Rhodes", "GR"), app(), false, 0);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void listFilterFollowsDepthRegionAndFeltPrefs() {
		Quake q = new Quake();
		q.magnitude = 2;
		q.depth = 30;
		q.time = System.currentTimeMillis() / 1000;
		q.latitude = 38;
		q.longitude = 23;
		q.countryCode = "GR";
		long now = q.time;
		MyApplication.putDoublePref("defaultMinMagWorld", 3);
		assertFalse(EqListFragment.passes(q, false, now));
		q.felt = true;
		MyApplication.putBoolPref("showAlwaysFeltQuakes", true);
		assertTrue(EqListFragment.passes(q, false, now));

		MyApplication.putIntPref("maxDepth", 20);
		MyApplication.putBoolPref("depthAsMax", true);
		assertFalse(EqListFragment.passes(q, false, now));
		MyApplication.putBoolPref("depthAsMax", false);
		assertTrue(EqListFragment.passes(q, false, now));

		MyApplication.putIntPref("filterMode", 2);
		MyApplication.putStringPref("filterByCountry", "IT");
		assertFalse(EqListFragment.passes(q, false, now));
		MyApplication.putIntPref("filterMode", 1);
		MyApplication.putIntPref("filterByContinent", 4);
		assertTrue(EqListFragment.passes(q, false, now));
		MyApplication.putIntPref("filterByContinent", 3);
		assertFalse(EqListFragment.passes(q, false, now));
	}

	@Test
	public void mapTabHasTheStoredQuakesAndVolcanoesAndSelectsTheNotifiedQuake() {
		Volcano.importVolcanoes(ETNA);
		Quake.parseQuakes(quake(2001, 52, "Crete", "GR"), app(), false, 0);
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
		a.getActionBar().setSelectedNavigationItem(3);
		idle();
		Volcano.importVolcanoes(ETNA);
		ReceiverHolder.getReceiver().send(10, null);
		idle();
		ListView volcanoes = list(a, "volcanoes");
		assertEquals(1, volcanoes.getAdapter().getCount());

		volcanoes.performItemClick(volcanoes.getChildAt(0), 0, 0);
		idle();
		FeedFragment card = (FeedFragment) a.getFragmentManager().findFragmentByTag("volcano");
		View v = card.getView();
		assertEquals("Etna " + a.getString(R.string.volcano), ((TextView) v.findViewById(R.id.volcano_name)).getText().toString());
		v.findViewById(R.id.volcano_favorite).performClick();
		idle();
		assertTrue(Volcano.getByUid(101).notify);
		assertEquals("You will be notified about Etna.", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.closePanel).performClick();
		idle();
		assertNull(a.getFragmentManager().findFragmentByTag("volcano"));
	}
}
