// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty view; every load reports no fill to the listener on the main thread. */
public class AdView extends FrameLayout {
	private AdListener listener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {}

	public void setAdUnitId(String id) {}

	public void setAdListener(AdListener l) { listener = l; }

	public void loadAd(AdRequest request) {
		post(() -> {
			if (!destroyed && listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
