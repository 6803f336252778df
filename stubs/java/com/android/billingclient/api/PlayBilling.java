// Stand-in for Google Play billing: nothing can be bought here, every answer is unpaid unless a test's own call sets it paid.
package com.android.billingclient.api;

import android.app.Activity;

import com.garmetec.garmetec.MyApplication;

/**
 * The store for the one premium product. It answers with the app's purchase state
 * (MyApplication.hasPremiumAccess), which only setPurchasedForTest changes.
 */
public final class PlayBilling {

	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;

	public interface PurchaseListener {
		void onPurchaseResult(int responseCode, boolean purchased);
	}

	private PlayBilling() {}

	/** Answers whether the product is owned. */
	public static void queryPurchase(String productId, PurchaseListener listener) {
		listener.onPurchaseResult(OK, MyApplication.hasPremiumAccess());
	}

	/** No store is reachable here: the purchase answers BILLING_UNAVAILABLE and nothing changes. */
	public static void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
		listener.onPurchaseResult(BILLING_UNAVAILABLE, MyApplication.hasPremiumAccess());
	}

	/** For a test's own use only. */
	public static void setPurchasedForTest(boolean paid) {
		MyApplication.setPremiumPurchased(paid);
	}
}
