package com.garmetec.garmetec;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Listens to the action-bar tabs of MainActivity: a tap goes into the tab history (switchTab) and
 * the tab's fragment is added to its container or shown, the other tabs' fragments hidden. In the
 * wide layout the map has its own panel: it is added there once and never hidden.
 */
public class TabController implements ActionBar.TabListener {

	/** A tab fragment with history of its own, walked back before the tab history. */
	public interface BackHandler {
		boolean popBack(boolean all);

		void clearBack();

		void refresh();
	}

	private static final String[] TAGS = {"eqList", "map", "news", "volcanoes"};
	private static final int[] CONTAINERS = {R.id.tab_0, R.id.tab_1, R.id.tab_2, R.id.tab_3};

	private final MainActivity activity;

	public TabController(MainActivity activity) {
		this.activity = activity;
	}

	private static Fragment create(int position) {
		switch (position) {
			case 0: return new EqListFragment();
			case 1: return new MapFragment();
			case 2: return new NewsFragment();
			default: return new VolcanoListFragment();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		FragmentManager fm = activity.getFragmentManager();
		boolean wide = activity.wideLayout;
		if (wide && fm.findFragmentByTag("map") == null) ft.add(R.id.mapContainer, new MapFragment(), "map");
		activity.switchTab(position);
		if (wide && position == 1) return;

		for (int i = 0; i < TAGS.length; i++) {
			Fragment f = fm.findFragmentByTag(TAGS[i]);
			if (i == position) {
				if (f == null) ft.add(CONTAINERS[i], create(i), TAGS[i]);
				else if (f.isHidden()) ft.show(f);
			} else if (f != null && !f.isHidden() && !(wide && i == 1)) {
				ft.hide(f);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
