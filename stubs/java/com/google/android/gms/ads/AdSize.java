// Stand-in for Google Mobile Ads: no ad is ever served.
package com.google.android.gms.ads;

public final class AdSize {
	/** The banner size the app asks for (320 x 50 dp). */
	public static final AdSize i = new AdSize(320, 50);

	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
