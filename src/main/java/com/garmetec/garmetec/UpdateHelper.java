package com.garmetec.garmetec;

/** Task 12: keeps the user's region up to date. */
public final class UpdateHelper {

	private UpdateHelper() {}

	/** Stores the region when it changed. */
	public static void update(String region) {
		if (region == null || region.equals(MyApplication.getStringPref("currentRegion"))) return;
		MyApplication.putStringPref("currentRegion", region);
	}
}
