package com.garmetec.garmetec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Explains premium alerts (the faster push delivery) and leads to the purchase screen.
 */
public class ActivityPremiumAlerts extends ThemedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_alerts);
		View upgrade = findViewById(R.id.premiumAlertsUpgrade);
		if (MyApplication.hasPremiumAccess()) upgrade.setVisibility(View.GONE);
		upgrade.setOnClickListener(v -> startActivity(new Intent(this, ActivityIAP.class)));
	}
}
