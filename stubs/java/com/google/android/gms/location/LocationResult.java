// Stand-in for fused location: requests go to the framework LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
	private final Location location;

	LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() { return location; }
}
