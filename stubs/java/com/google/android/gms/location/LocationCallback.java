// Stand-in for fused location: requests go to the framework LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {}
}
