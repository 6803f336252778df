// Stand-in for fused location: requests go to the framework LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
	private LocationServices() {}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
