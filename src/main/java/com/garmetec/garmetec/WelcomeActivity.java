package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * First run: a short welcome; "start" records first_run_done and opens MainActivity with the
 * extras and VIEW data SplashActivity handed on.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		findViewById(R.id.welcome_start).setOnClickListener(v -> start());
	}

	private void start() {
		MyApplication.putBoolPref("first_run_done", true);
		Intent toStart = new Intent(getIntent());
		toStart.setClass(this, MainActivity.class);
		toStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(toStart);
		finish();
	}
}
