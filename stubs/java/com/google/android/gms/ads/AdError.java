// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads;

public class AdError {
	public AdError(int code, String message) {}
}
