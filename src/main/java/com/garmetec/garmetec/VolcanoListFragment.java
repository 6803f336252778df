package com.garmetec.garmetec;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.Volcano;
import app.data.VolcanoCache;

/**
 * Tab 3: the stored volcanoes (table volcanoes, by name) with status and country; a tap opens the
 * volcano card.
 */
public class VolcanoListFragment extends Fragment {

	private ListView listView;
	private List<Volcano> volcanoes = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		listView = v.findViewById(R.id.list_items);
		TextView empty = v.findViewById(R.id.list_empty);
		empty.setText(R.string.list_empty_volcanoes);
		listView.setEmptyView(empty);
		listView.setOnItemClickListener((parent, row, position, id) ->
				((MainActivity) getActivity()).onVolcanoClicked(row, volcanoes.get(position).uid));
		refresh();
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) refresh();
	}

	/** Reads the volcanoes again (VolcanoCache) and lists them. */
	public void refresh() {
		if (listView == null || getActivity() == null) return;
		VolcanoCache.reload();
		volcanoes = new ArrayList<>(VolcanoCache.entries);
		listView.setAdapter(adapter(getActivity(), volcanoes));
	}

	/** The rows of the volcano list (also the list tab's with useMainList): name, status and country. */
	static SimpleAdapter adapter(Context context, List<Volcano> volcanoes) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Volcano vo : volcanoes) {
			Map<String, String> row = new HashMap<>();
			row.put("name", vo.name);
			row.put("details", context.getString(statusLabel(vo.status)) + " - " + vo.country);
			rows.add(row);
		}
		return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "details"}, new int[]{android.R.id.text1, android.R.id.text2});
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
