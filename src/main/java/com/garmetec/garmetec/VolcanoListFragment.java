package com.garmetec.garmetec;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.Volcano;
import app.data.VolcanoCache;

/**
 * Tab 3: the stored volcanoes (table volcanoes, by name) with status and country; a tap opens the
 * volcano card.
 */
public class VolcanoListFragment extends ListTabFragment {

	private List<Volcano> volcanoes = new ArrayList<>();

	@Override
	int emptyText() { return R.string.list_empty_volcanoes; }

	@Override
	void onRowClicked(View row, int position) {
		((MainActivity) getActivity()).onVolcanoClicked(row, volcanoes.get(position).uid);
	}

	/** Reads the volcanoes again (VolcanoCache) and lists them. */
	@Override
	List<Map<String, String>> readRows() {
		VolcanoCache.reload();
		volcanoes = new ArrayList<>(VolcanoCache.entries);
		return rows(getActivity(), volcanoes);
	}

	/** The rows of the volcano list (also the list tab's with useMainList): name, status and country. */
	static List<Map<String, String>> rows(Context context, List<Volcano> volcanoes) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Volcano vo : volcanoes) rows.add(row(vo.name, context.getString(statusLabel(vo.status)) + " - " + vo.country));
		return rows;
	}

	/** The status labels of the volcano card. */
	static int statusLabel(int status) {
		switch (status) {
			case 0: return R.string.unknown;
			case 2: return R.string.status_alert;
			case 3: return R.string.status_warning;
			case 4: return R.string.status_advisory;
			case 5: return R.string.mag_status_typical;
			default: return R.string.status_default;
		}
	}
}
