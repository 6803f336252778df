package com.garmetec.garmetec;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeLists;
import app.render.MagnitudeRenderer;

/**
 * Tab 0: the stored quakes, recent ones (table earthquakes) or, while the date filter is set
 * (MainActivity.dateFilterSet), the archive (earthquakes_archive), filtered by the list prefs of
 * ActivityEQFilter. A tap opens the detail card; "Map" shows the quake on the map tab.
 */
public class EqListFragment extends Fragment {

	/** Rows per page; scrolling to the end of a page shows the next one. */
	static final int PAGE = 100;

	public int pageIndex = 0;
	/** True while the list is on screen. */
	public boolean inView = false;
	public final QuakeAdapter listAdapter = new QuakeAdapter();

	private MainActivity.LoadState loadState = MainActivity.LoadState.IDLE;
	private ListView listView;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		listView = v.findViewById(R.id.list_items);
		emptyView = v.findViewById(R.id.list_empty);
		listView.setEmptyView(emptyView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener((parent, row, position, id) -> {
			listAdapter.setPosition(position);
			((MainActivity) getActivity()).showEarthquake(listAdapter.getItem(position));
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (total > 0 && first + visible >= total && listAdapter.shown < listAdapter.all.size()) {
					pageIndex++;
					listAdapter.notifyDataSetChanged();
				}
			}
		});
		refresh();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		inView = !isHidden();
	}

	@Override
	public void onPause() {
		super.onPause();
		inView = false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		inView = !hidden && isResumed();
		if (!hidden) refresh();
	}

	/** LOADING tells the empty list that the archive is on its way. */
	public void setLoadState(MainActivity.LoadState state) {
		boolean changed = state != loadState;
		loadState = state;
		if (changed) refresh();
	}

	/** Reads the stored quakes again and shows those the filter lets through. */
	public void refresh() {
		if (listView == null || getActivity() == null) return;
		boolean archive = ((MainActivity) getActivity()).dateFilterSet;
		List<Quake> stored = DatabaseHelper.queryRows(archive ? "earthquakes_archive" : "earthquakes", "parentid=0");
		if (archive) QuakeLists.archiveQuakes = stored;
		else QuakeLists.recentQuakes = stored;
		List<Quake> shown = new ArrayList<>();
		long now = System.currentTimeMillis() / 1000L;
		for (Quake q : stored) if (passes(q, archive, now)) shown.add(q);
		listAdapter.all = shown;
		listAdapter.notifyDataSetChanged();
		emptyView.setText(loadState == MainActivity.LoadState.LOADING ? R.string.list_loading : R.string.list_empty_quakes);
	}

	/**
	 * The filter of ActivityEQFilter: magnitude (minMagLoc within maxDistance km when
	 * showLocalQuakes, felt quakes always with showAlwaysFeltQuakes), age (maxAge seconds, a year
	 * with showingLastYear; not for the archive), depth (maxDepth, a maximum with depthAsMax) and
	 * region (filterMode 1 continent, 2 and 3 country).
	 */
	static boolean passes(Quake q, boolean archive, long now) {
		if (q.hidden) return false;
		double minMag = MyApplication.getDoublePref("defaultMinMagWorld");
		int maxDist = MyApplication.getIntPrefOrZero("maxDistance");
		if (MyApplication.isPrefEnabled("showLocalQuakes") && q.distance > 0 && (maxDist <= 0 || q.distance <= maxDist))
			minMag = MyApplication.getDoublePref("minMagLoc");
		if (q.magnitude < minMag && !(q.felt && MyApplication.isPrefEnabled("showAlwaysFeltQuakes"))) return false;
		if (!archive) {
			long maxAge = MyApplication.isPrefEnabled("showingLastYear") ? 366 * 86400L : MyApplication.getIntPrefOrZero("maxAge");
			if (maxAge > 0 && q.time < now - maxAge) return false;
		}
		int maxDepth = MyApplication.getIntPrefOrZero("maxDepth");
		if (maxDepth > 0 && (MyApplication.isPrefEnabled("depthAsMax") ? q.depth > maxDepth : q.depth < maxDepth)) return false;
		int mode = MyApplication.getIntPrefOrZero("filterMode");
		if (mode == 1) return inContinent(MyApplication.getIntPrefOrZero("filterByContinent"), q.latitude, q.longitude);
		String country = MyApplication.getStringPref("filterByCountry");
		return (mode != 2 && mode != 3) || country.isEmpty() || country.equalsIgnoreCase(q.countryCode);
	}

	/**
	 * Rough boxes (south, north, west, east) for the entries of R.array.continent_filter: 1
	 * Africa, 2 Antarctica, 3 Asia, 4 Europe, 5 North America, 6 Oceania, 7 South America. The
	 * first box that holds the point names its continent; 0 means all.
	 */
	private static final double[][] CONTINENTS = {
			{2, -90, -60, -180, 180}, {3, 15, 42, 36, 63}, {4, 35, 72, -25, 45}, {1, -36, 37, -20, 52},
			{6, -50, 0, 130, 180}, {6, -50, -11, 110, 180}, {6, 0, 20, 140, 180}, {3, -11, 82, 25, 180},
			{3, 50, 72, -180, -168}, {6, -50, 20, -180, -120}, {7, -60, 7, -82, -30}, {7, 7, 12.5, -77, -59},
			{5, 7, 85, -170, -10}};

	static boolean inContinent(int continent, double lat, double lon) {
		if (continent <= 0) return true;
		for (double[] b : CONTINENTS)
			if (lat >= b[1] && lat <= b[2] && lon >= b[3] && lon <= b[4]) return b[0] == continent;
		return false;
	}

	/** The rows of the current pages; position is the row chosen last (highlighted). */
	public class QuakeAdapter extends BaseAdapter {
		List<Quake> all = new ArrayList<>();
		int shown;
		private int position = -1;

		/** Marks the chosen row; 0 after a reset also scrolls back to the top. */
		public void setPosition(int position) {
			this.position = position;
			if (position == 0 && listView != null) listView.setSelection(0);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			shown = Math.min(all.size(), (pageIndex + 1) * PAGE);
			return shown;
		}

		@Override
		public Quake getItem(int i) {
			return all.get(i);
		}

		@Override
		public long getItemId(int i) {
			return all.get(i).id;
		}

		@Override
		public View getView(int i, View row, ViewGroup parent) {
			if (row == null) row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_quake, parent, false);
			Quake q = all.get(i);
			TextView mag = row.findViewById(R.id.row_mag);
			mag.setText(String.valueOf(q.magnitude));
			boolean dark = MyApplication.isDarkMode(parent.getContext());
			MagnitudeRenderer.getInstance().render(parent.getContext(), mag, null, q.magnitude, q.magnitude, dark,
					MyApplication.isPrefEnabled("showMagCircles"), false);
			TextView title = row.findViewById(R.id.row_title);
			title.setText(Quake.formatTitle(parent.getContext(), q, true));
			MagnitudeRenderer.getInstance().render(parent.getContext(), title, null, q.magnitude, q.magnitude, dark, false, true);
			String details = DateUtils.getRelativeTimeSpanString(q.time * 1000L) + " - " + Quake.formatDepth(q);
			if (MyApplication.isPrefEnabled("showDistance") && q.distance > 0)
				details += " - " + ParseUtils.formatDistance(q.distance, MyApplication.isPrefEnabled("unitsMiles"));
			((TextView) row.findViewById(R.id.row_details)).setText(details);
			row.findViewById(R.id.row_map).setOnClickListener(v -> ((MainActivity) getActivity()).showEqOnMap(q.id));
			row.setActivated(i == position);
			return row;
		}
	}
}
