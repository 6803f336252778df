/*
 * Ties each checkbox to a boolean pref through the parallel boxIds and boxKeys arrays, and ties
 * the news category radio group to an int pref through the button's index in categoryIds. Each
 * listener is attached only after the stored state is shown, so filling the screen writes nothing
 * back. The languages field is the one value read from its view and saved in onPause.
 */
package com.garmetec.garmetec;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * General settings that the rest of the app reads: units, wide layout, news (shown, languages,
 * categories) and tsunami alerts. Each choice is stored at once; the languages when leaving.
 */
public class ActivitySettings extends ThemedActivity {

	/**
	 * Entry i of boxIds belongs to entry i of boxKeys, so both arrays must keep the same length
	 * and order.
	 */
	private static final int[] boxIds = {R.id.settingsUnitsMiles, R.id.settingsWideLayout, R.id.settingsShowNews, R.id.settingsTsunamiAlerts};
	private static final String[] boxKeys = {"unitsMiles", "useWideLayout", "showNewsWeb", "showTsunamiAlerts"};
	// showNewsWebCategories: 0 all news, 2 earthquake news, 1 general news
	private static final int[] categoryIds = {R.id.newsCategoriesAll, R.id.newsCategoriesGeneral, R.id.newsCategoriesQuakes};

	/**
	 * Kept as a field so onPause can read the text the user typed.
	 */
	private EditText languages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		for (int i = 0; i < boxIds.length; i++) {
			final String key = boxKeys[i];
			CheckBox box = findViewById(boxIds[i]);
			box.setChecked(MyApplication.isPrefEnabled(key));
			// The listener is set after setChecked, so showing the stored value does not store it
			// again.
			box.setOnCheckedChangeListener((b, checked) -> MyApplication.putBoolPref(key, checked));
		}
		// Only the box is hidden; a value stored earlier for useWideLayout stays as it was.
		if (!MyApplication.isTabletSized(this)) findViewById(R.id.settingsWideLayout).setVisibility(View.GONE);

		RadioGroup categories = findViewById(R.id.newsCategories);
		int category = MyApplication.getIntPrefOrZero("showNewsWebCategories");
		// An out-of-range stored value, such as 5 or -1, falls back to index 0, all news.
		categories.check(categoryIds[category >= 0 && category < categoryIds.length ? category : 0]);
		// The stored value is the checked button's index in categoryIds, so the quakes button
		// stores 2.
		categories.setOnCheckedChangeListener((g, id) -> {
			for (int i = 0; i < categoryIds.length; i++)
				if (categoryIds[i] == id) MyApplication.putIntPref("showNewsWebCategories", i);
		});

		languages = findViewById(R.id.newsLanguages);
		String langs = MyApplication.getStringPref("newsLanguages");
		// With no stored languages the field starts empty instead of showing "null".
		languages.setText(langs != null ? langs : "");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The text is trimmed, so "  en " is stored as "en", and an emptied field stores an empty
		// string.
		MyApplication.putStringPref("newsLanguages", languages.getText().toString().trim());
	}
}
