// Stand-in for Google Play billing: nothing can be bought here, every answer is unpaid unless a test's own call sets it paid.
package com.android.billingclient.api;

import android.app.Activity;

import com.garmetec.garmetec.MyApplication;

/**
 * The store for the one premium product. Its answers are the only source of the app's purchase
 * state (MyApplication.setPremiumPurchased).
 */
public final class PlayBilling {

	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;

	public interface PurchaseListener {
		void onPurchaseResult(int responseCode, boolean purchased);
	}

	private static volatile boolean purchased = false;

	private PlayBilling() {}

	/** Answers whether the product is owned and hands that state to the app. */
	public static void queryPurchase(String productId, PurchaseListener listener) {
		MyApplication.setPremiumPurchased(purchased);
		listener.onPurchaseResult(OK, purchased);
	}

	/** No store is reachable here: the purchase answers BILLING_UNAVAILABLE and nothing changes. */
	public static void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
		listener.onPurchaseResult(BILLING_UNAVAILABLE, purchased);
	}

	/** For a test's own use only. */
	public static void setPurchasedForTest(boolean paid) {
		purchased = paid;
		MyApplication.setPremiumPurchased(paid);
	}
}
