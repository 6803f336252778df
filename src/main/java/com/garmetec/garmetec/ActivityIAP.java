/*
 * Shows whether premium is owned and offers a purchase through PlayBilling. The query at start-up
 * and the purchase both report to showState.
 */
package com.garmetec.garmetec;

import com.android.billingclient.api.PlayBilling;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Buying premium through Play billing: shows whether it is owned and starts the purchase.
 */
public class ActivityIAP extends ThemedActivity {

	static final String PRODUCT_ID = "premium";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iap);
		PlayBilling.queryPurchase(PRODUCT_ID, this::showState);
		findViewById(R.id.iapBuy).setOnClickListener(v -> PlayBilling.launchPurchase(this, PRODUCT_ID, this::showState));
	}

	/**
	 * Ownership wins over the response code. When not owned, OK shows "not purchased" and any
	 * other code shows "unavailable". The buy button stays enabled until the product is owned.
	 */
	private void showState(int responseCode, boolean purchased) {
		((TextView) findViewById(R.id.iapStatus)).setText(purchased ? R.string.iap_purchased
				: responseCode == PlayBilling.OK ? R.string.iap_not_purchased : R.string.iap_unavailable);
		findViewById(R.id.iapBuy).setEnabled(!purchased);
	}
}
