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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tab listing stored rows (a title and a details line each) in fragment_list; it reads them
 * again each time it is shown.
 */
public abstract class ListTabFragment extends Fragment {

	private ListView listView;

	/** The text shown while the list is empty. */
	abstract int emptyText();

	/** Reads the rows again (maps with "title" and "details"). */
	abstract List<Map<String, String>> readRows();

	abstract void onRowClicked(View row, int position);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		listView = v.findViewById(R.id.list_items);
		TextView empty = v.findViewById(R.id.list_empty);
		empty.setText(emptyText());
		listView.setEmptyView(empty);
		listView.setOnItemClickListener((parent, row, position, id) -> onRowClicked(row, position));
		refresh();
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) refresh();
	}

	public void refresh() {
		if (listView == null || getActivity() == null) return;
		listView.setAdapter(adapter(getActivity(), readRows()));
	}

	/** Two lines a row: title and details. */
	static SimpleAdapter adapter(Context context, List<Map<String, String>> rows) {
		return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
				new String[]{"title", "details"}, new int[]{android.R.id.text1, android.R.id.text2});
	}

	static Map<String, String> row(String title, String details) {
		Map<String, String> row = new HashMap<>();
		row.put("title", title);
		row.put("details", details);
		return row;
	}
}
