package com.garmetec.garmetec;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * An Activity in the app's light or dark theme, with the framework action bar and the "title"
 * extra as its title. Its action bar is the one ActionBarIconHelper sets icons on, and the home
 * button closes it.
 */
public class ThemedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyApplication.isDarkMode(this)) setTheme(android.R.style.Theme_Material);
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) setTitle(title);
		ActionBarIconHelper.attach(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
