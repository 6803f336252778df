package com.garmetec.garmetec;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeLists;
import app.data.TsunamiAlert;
import app.data.Volcano;
import app.data.VolcanoCache;
import app.location.AppConstants;
import app.render.MagnitudeRenderer;

/**
 * Tab 0: the stored quakes, recent ones (table earthquakes) or, while the date filter is set
 * (MainActivity.dateFilterSet), the archive (earthquakes_archive), filtered by the list prefs of
 * ActivityEQFilter and shown as they choose (order, layout, colours, times, marks), or the stored
 * volcanoes with useMainList. A tap opens the detail card; "Map" shows the quake on the map tab.
 * Above the list, the gauge shows the day's global activity (task 13) once it is known.
 */
public class EqListFragment extends Fragment {

	/** Rows per page; scrolling to the end of a page shows the next one. */
	static final int PAGE = 100;
	/** km within which a stored volcano marks a quake (showNearbyVolcanoes). */
	static final double VOLCANO_KM = 50;

	public int pageIndex = 0;
	/** True while the list is on screen. */
	public boolean inView = false;
	public final QuakeAdapter listAdapter = new QuakeAdapter();

	private MainActivity.LoadState loadState = MainActivity.LoadState.IDLE;
	private GridView listView;
	private TextView emptyView;
	private GlobalActivityGaugeView gauge;
	/** The volcanoes listed instead of the quakes (useMainList), else null. */
	private List<Volcano> volcanoes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_quakes, container, false);
		listView = v.findViewById(R.id.list_items);
		emptyView = v.findViewById(R.id.list_empty);
		gauge = v.findViewById(R.id.activity_gauge);
		listView.setEmptyView(emptyView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener((parent, row, position, id) -> {
			if (volcanoes != null) {
				((MainActivity) getActivity()).onVolcanoClicked(row, volcanoes.get(position).uid);
				return;
			}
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
		VolcanoCache.refresh();
		if (MyApplication.dailySeismicLevel > 0) {
			gauge.setVisibility(View.VISIBLE);
			gauge.setActivityIndex(MyApplication.dailySeismicLevel);
		}
		// eqListLayout: 0 grid (two columns), 1 list, 2 text; eqListDayNight 1: night colours
		listView.setNumColumns(MyApplication.getIntPrefOrZero("eqListLayout") == 0 ? 2 : 1);
		listView.setBackgroundColor(MyApplication.getIntPrefOrZero("eqListDayNight") == 1
				? getResources().getColor(R.color.contrast, null) : Color.TRANSPARENT);
		boolean archive = ((MainActivity) getActivity()).dateFilterSet;
		List<Quake> stored = DatabaseHelper.queryRows(archive ? "earthquakes_archive" : "earthquakes", "parentid=0");
		if (archive) QuakeLists.archiveQuakes = stored;
		else QuakeLists.recentQuakes = stored;
		List<Quake> shown = new ArrayList<>();
		long now = System.currentTimeMillis() / 1000L;
		for (Quake q : stored) if (passes(q, archive, now)) shown.add(q);
		// both sorts keep the time order within equal keys
		if (MyApplication.isPrefEnabled("sortByReportsUpdate")) shown.sort((a, b) -> b.reportCount - a.reportCount);
		if (MyApplication.isPrefEnabled("useProximityListFirst")) shown.sort((a, b) -> Boolean.compare(isLocal(b), isLocal(a)));
		listAdapter.all = shown;
		listAdapter.notifyDataSetChanged();
		emptyView.setText(loadState == MainActivity.LoadState.LOADING ? R.string.list_loading : R.string.list_empty_quakes);
		// useMainList: the list tab lists the volcanoes instead
		volcanoes = MyApplication.isPrefEnabled("useMainList") ? new ArrayList<>(VolcanoCache.entries) : null;
		if (volcanoes != null) {
			listView.setAdapter(ListTabFragment.adapter(getActivity(), VolcanoListFragment.rows(getActivity(), volcanoes)));
			emptyView.setText(R.string.list_empty_volcanoes);
		} else if (listView.getAdapter() != listAdapter) listView.setAdapter(listAdapter);
	}

	/** Within maxDistance km of the user while showLocalQuakes is on (the local magnitude applies). */
	static boolean isLocal(Quake q) {
		int maxDist = MyApplication.getIntPrefOrZero("maxDistance");
		return MyApplication.isPrefEnabled("showLocalQuakes") && q.distance > 0 && (maxDist <= 0 || q.distance <= maxDist);
	}

	/**
	 * The filter of ActivityEQFilter: magnitude (minMagLoc within maxDistance km when
	 * showLocalQuakes, felt quakes always with showAlwaysFeltQuakes, quakes tied to a stored volcano
	 * always with showVolcanicQuakes), age (maxAge seconds, a year with showingLastYear; not for
	 * the archive), depth (maxDepth, a maximum with depthAsMax) and region (inRegion).
	 */
	static boolean passes(Quake q, boolean archive, long now) {
		if (q.hidden) return false;
		double minMag = MyApplication.getDoublePref(isLocal(q) ? "minMagLoc" : "defaultMinMagWorld");
		if (q.magnitude < minMag && !(q.felt && MyApplication.isPrefEnabled("showAlwaysFeltQuakes"))
				&& !(MyApplication.isPrefEnabled("showVolcanicQuakes") && VolcanoCache.getVolcanoRelation(q.volcanoId) != 0))
			return false;
		if (!archive) {
			long maxAge = MyApplication.isPrefEnabled("showingLastYear") ? 366 * 86400L : MyApplication.getIntPrefOrZero("maxAge");
			if (maxAge > 0 && q.time < now - maxAge) return false;
		}
		int maxDepth = MyApplication.getIntPrefOrZero("maxDepth");
		if (maxDepth > 0 && (MyApplication.isPrefEnabled("depthAsMax") ? q.depth > maxDepth : q.depth < maxDepth)) return false;
		return inRegion(q, MyApplication.getIntPrefOrZero("filterMode"), MyApplication.getIntPrefOrZero("filterByContinent"),
				MyApplication.getStringPref("filterByCountry"), MyApplication.getIntPrefOrZero("filterByStateUS"),
				MyApplication.getIntPrefOrZero("filterByStateCA"), MyApplication.getIntPrefOrZero("filterByStateAU"));
	}

	/**
	 * The region filter of ActivityEQFilter and the widget: mode 1 the continent, 2 the country
	 * (ISO code), 3 the country's state too (index into stateArray; 0 is the whole country), found
	 * by its name in the quake's location.
	 */
	public static boolean inRegion(Quake q, int mode, int continent, String country, int stateUS, int stateCA, int stateAU) {
		if (mode == 1) return inContinent(continent, q.latitude, q.longitude);
		if ((mode != 2 && mode != 3) || country.isEmpty()) return true;
		if (!country.equalsIgnoreCase(q.countryCode)) return false;
		int states = stateArray(country);
		int state = mode != 3 || states == 0 ? 0 : country.equals("US") ? stateUS : country.equals("CA") ? stateCA : stateAU;
		if (state <= 0) return true;
		String[] names = MyApplication.getInstance().getResources().getStringArray(states);
		return state < names.length && (" " + q.locationKey + " ").contains(" " + ParseUtils.searchKey(names[state]) + " ");
	}

	/** The state names of a country that has them (US, CA, AU), else 0. */
	public static int stateArray(String country) {
		return country.equals("US") ? R.array.US_filter_state : country.equals("CA") ? R.array.CA_filter_state
				: country.equals("AU") ? R.array.AU_filter_state : 0;
	}

	/** The first stored volcano within VOLCANO_KM of the quake, else null. */
	static Volcano nearVolcano(Quake q) {
		for (Volcano v : VolcanoCache.entries)
			if (ParseUtils.distanceKm(v.lat, v.lon, q.latitude, q.longitude) <= VOLCANO_KM) return v;
		return null;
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
			Context context = parent.getContext();
			// the grid's cells stack badge, texts and map link; the text layout has no magnitude
			// badge and no map link, the magnitude is in the title
			int layout = MyApplication.getIntPrefOrZero("eqListLayout");
			boolean text = layout == 2;
			((LinearLayout) row).setOrientation(layout == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			TextView mag = row.findViewById(R.id.row_mag);
			mag.setText(String.valueOf(q.magnitude));
			mag.setVisibility(text ? View.GONE : View.VISIBLE);
			boolean dark = MyApplication.isDarkMode(parent.getContext()) || MyApplication.getIntPrefOrZero("eqListDayNight") == 1;
			MagnitudeRenderer.getInstance().render(parent.getContext(), mag, null, q.magnitude, q.magnitude, dark,
					MyApplication.isPrefEnabled("showMagCircles"), false);
			TextView title = row.findViewById(R.id.row_title);
			TextView detailsView = row.findViewById(R.id.row_details);
			title.setTextColor(dark ? Color.WHITE : Color.BLACK);
			detailsView.setTextColor(dark ? Color.WHITE : Color.BLACK);
			title.setText(text ? Quake.describe(context, q, true) : Quake.formatTitle(context, q, true));
			title.setCompoundDrawablesRelativeWithIntrinsicBounds(MyApplication.isPrefEnabled("showFlags")
					? ParseUtils.getFlagDrawable(q.countryCode, context) : null, null, null, null);
			MagnitudeRenderer.getInstance().render(parent.getContext(), title, null, q.magnitude, q.magnitude, dark, false, true);
			// the time as NotificationHelper writes it: relative, local or UTC
			int timeAs = MyApplication.getIntPrefOrZero("showTimeOfQuakesInListAs");
			CharSequence time = timeAs == AppConstants.TIME_FORMAT_RELATIVE ? DateUtils.getRelativeTimeSpanString(q.time * 1000L)
					: timeAs == AppConstants.TIME_FORMAT_USGS ? ParseUtils.formatTime(q.time, "HH:mm z", "UTC", false)
					: ParseUtils.formatLocalTime(q.time, "HH:mm z");
			String details = time + " - " + Quake.formatDepth(q);
			if (MyApplication.isPrefEnabled("showDistance") && q.distance > 0)
				details += " - " + ParseUtils.formatDistance(q.distance, MyApplication.isPrefEnabled("unitsMiles"));
			if (MyApplication.isPrefEnabled("indicateWater") && q.wFlag) details += " - " + context.getString(R.string.list_water);
			Volcano volcano = MyApplication.isPrefEnabled("showNearbyVolcanoes") ? nearVolcano(q) : null;
			if (volcano != null) details += " - " + context.getString(R.string.list_near_volcano, volcano.name);
			if (MyApplication.isPrefEnabled("showTsunamisInEQList"))
				for (TsunamiAlert a : VolcanoCache.alerts)
					if (a.quakeId == q.id) {
						details += " - " + context.getString(R.string.list_tsunami, a.alertLevel);
						break;
					}
			detailsView.setText(details);
			detailsView.setVisibility(MyApplication.isPrefEnabled("condensedEQList") ? View.GONE : View.VISIBLE);
			row.findViewById(R.id.row_map).setVisibility(text ? View.GONE : View.VISIBLE);
			row.findViewById(R.id.row_map).setOnClickListener(v -> ((MainActivity) getActivity()).showEqOnMap(q.id));
			row.setActivated(i == position);
			return row;
		}
	}
}
