// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads;

public final class AdSize {
	/** The banner size the app asks for (320 x 50 dp). */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {}
}
