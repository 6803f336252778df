/*
 * Lists the stored articles not marked deleted, newest first, each as its title over source and
 * relative time, and opens a tapped article's link. readRows refills articles in the same order as
 * the rows it returns, so a row position indexes its article.
 */
package com.garmetec.garmetec;

import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.Article;
import app.data.DatabaseHelper;

/**
 * Tab 2: the stored news articles (table articles), newest first; a tap opens the article's page.
 */
public class NewsFragment extends ListTabFragment {

	private final List<Article> articles = new ArrayList<>();

	@Override
	int emptyText() { return R.string.list_empty_news; }

	@Override
	void onRowClicked(View row, int position) {
		String url = articles.get(position).url;
		// A null or empty url makes the tap do nothing.
		if (url != null && !url.isEmpty()) ((EarthquakeBaseActivity) getActivity()).openWebPage(url);
	}

	/** Reads the articles that are not deleted again. */
	@Override
	List<Map<String, String>> readRows() {
		// Cleared first so positions match only the new rows.
		articles.clear();
		List<Map<String, String>> rows = new ArrayList<>();
		Cursor c = DatabaseHelper.select(null, "articles", "deleted=0", "time DESC", 0, 0, false);
		try {
			while (c.moveToNext()) {
				Article a = Article.fromCursor(c);
				articles.add(a);
				String src = a.src == null || a.src.isEmpty() ? "" : a.src + " - ";
				// Article time is in epoch seconds, hence the factor of 1000.
				rows.add(row(a.title, src + DateUtils.getRelativeTimeSpanString(a.time * 1000L)));
			}
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return rows;
	}
}
