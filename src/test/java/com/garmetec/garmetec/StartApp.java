/*
 * Runs the app's start-up path under Robolectric as one test: SplashActivity leads to
 * WelcomeActivity, its start button to MainActivity, each screen built from the intent the
 * previous one started. A DataServer serving stubs/data becomes serverAddress, and the test then
 * pumps the main looper and runs started services until earthquakes, volcanoes and articles all
 * have rows or 30 seconds pass. Each action-bar tab is then selected and its content printed,
 * marker titles for the map and visible texts otherwise, and the first tab's window is drawn into
 * target/screen.png with native graphics.
 */
package com.garmetec.garmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.data.DatabaseHelper;
import stubs.server.DataServer;

/**
 * Starts the app the way its host does: from SplashActivity, against the stand-in server with the
 * sample data in stubs/data. Prints what each tab shows and writes target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		DataServer server = DataServer.start(new File("stubs/data"), 0);
		MyApplication.putStringPref("serverAddress", server.address());
		try {
			Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			// Robolectric records the started activity instead of launching it, so each step
			// builds the next screen from that intent by hand.
			Intent next = shadowOf(splash).getNextStartedActivity();
			System.out.println("Splash -> " + next.getComponent().getShortClassName());
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
			welcome.findViewById(R.id.welcome_start).performClick();
			next = shadowOf(welcome).getNextStartedActivity();
			System.out.println("Welcome -> " + next.getComponent().getShortClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

			// the app's downloads run on WorkManager's threads, its services as the host starts them
			for (long end = System.currentTimeMillis() + 30000; (DatabaseHelper.countRows("earthquakes", null) == 0
					|| DatabaseHelper.countRows("volcanoes", null) == 0 || DatabaseHelper.countRows("articles", null) == 0)
					&& System.currentTimeMillis() < end; ) {
				// Each pass runs 200 ms of looper time, starts any services queued meanwhile and
				// sleeps 50 ms of real time so work on other threads can move on.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				runStartedServices(main);
				Thread.sleep(50);
			}
			// Three more seconds let the screens bind the data that arrived last.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			// Fragment tags in tab order; tab i is looked up with tags[i].
			String[] tags = {"eqList", "map", "news", "volcanoes"};
			for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
				main.getActionBar().setSelectedNavigationItem(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				System.out.println("== Tab " + main.getActionBar().getTabAt(i).getText());
				Fragment f = main.getFragmentManager().findFragmentByTag(tags[i]);
				// The map has no text rows to print, so its marker titles are read from eqMarkers
				// and volcanoMarkers.
				if (f instanceof MapFragment) {
					MapFragment map = (MapFragment) f;
					for (int m = 0; m < map.eqMarkers.size(); m++) System.out.println("  quake marker: " + map.eqMarkers.valueAt(m).getTitle());
					for (int m = 0; m < map.volcanoMarkers.size(); m++) System.out.println("  volcano marker: " + map.volcanoMarkers.valueAt(m).getTitle());
				}
				else if (f != null && f.getView() != null) print(f.getView());
			}
			// Back to the first tab, so the picture shows the quake list.
			main.getActionBar().setSelectedNavigationItem(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View root = main.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes
			// drawing produce real pixels.
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File png = new File("target/screen.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static void runStartedServices(Activity a) throws Exception {
		// Robolectric only records startService calls, so each recorded intent is turned back into
		// its class and run through create and a start command with start id 1, until the queue is
		// empty.
		for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
			Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
			Robolectric.buildService(c, i).create().startCommand(0, 1);
		}
	}

	/** The texts a tab shows, one line per row or label. */
	private static void print(View v) {
		// Hidden views are skipped along with their children. A group whose children are all plain
		// views prints their non-empty visible texts on one line joined by " | ", so a list row
		// comes out as one line; a group that holds other groups is walked child by child.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof ViewGroup) {
			StringBuilder row = new StringBuilder();
			ViewGroup g = (ViewGroup) v;
			boolean leaf = true;
			for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof ViewGroup) leaf = false;
			if (leaf) {
				for (int i = 0; i < g.getChildCount(); i++) {
					View c = g.getChildAt(i);
					if (c instanceof TextView && c.getVisibility() == View.VISIBLE && ((TextView) c).length() > 0)
						row.append(row.length() > 0 ? " | " : "").append(((TextView) c).getText());
				}
				if (row.length() > 0) System.out.println("  " + row);
			} else {
				for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
			}
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
	}
}
