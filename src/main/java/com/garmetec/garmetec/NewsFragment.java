package com.garmetec.garmetec;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import app.data.Article;
import app.data.DatabaseHelper;

/**
 * Tab 2: the stored news articles (table articles), newest first; a tap opens the article's page.
 */
public class NewsFragment extends Fragment {

	private ListView listView;
	private final List<Article> articles = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		listView = v.findViewById(R.id.list_items);
		TextView empty = v.findViewById(R.id.list_empty);
		empty.setText(R.string.list_empty_news);
		listView.setEmptyView(empty);
		listView.setOnItemClickListener((parent, row, position, id) -> {
			String url = articles.get(position).url;
			if (url != null && !url.isEmpty()) ((EarthquakeBaseActivity) getActivity()).openWebPage(url);
		});
		refresh();
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) refresh();
	}

	/** Reads the articles that are not deleted again. */
	public void refresh() {
		if (listView == null || getActivity() == null) return;
		articles.clear();
		List<Map<String, String>> rows = new ArrayList<>();
		Cursor c = DatabaseHelper.select(null, "articles", "deleted=0", "time DESC", 0, 0, false);
		try {
			while (c.moveToNext()) {
				Article a = Article.fromCursor(c);
				articles.add(a);
				Map<String, String> row = new HashMap<>();
				row.put("title", a.title);
				String src = a.src == null || a.src.isEmpty() ? "" : a.src + " - ";
				row.put("details", src + DateUtils.getRelativeTimeSpanString(a.time * 1000L));
				rows.add(row);
			}
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[]{"title", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}
}
