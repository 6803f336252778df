// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	/** The code the real SDK reports when no ad is available. */
	public static final int NO_FILL = 3;

	public LoadAdError(int code, String message) {
		super(code, message);
	}

	public static LoadAdError noFill() {
		return new LoadAdError(NO_FILL, "No fill: ads are not served in this build.");
	}
}
