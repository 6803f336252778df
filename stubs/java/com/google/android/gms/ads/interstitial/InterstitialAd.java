// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** No interstitial ever loads: load() reports no fill on the main thread. */
public abstract class InterstitialAd {
	private FullScreenContentCallback callback;

	private InterstitialAd() {}

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
		new Handler(Looper.getMainLooper()).post(() -> cb.onAdFailedToLoad(LoadAdError.noFill()));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

	public void show(Activity activity) {
		if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "No ad to show."));
	}
}
