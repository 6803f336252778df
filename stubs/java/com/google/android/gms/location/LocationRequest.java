// Stand-in for fused location: requests go to the framework LocationManager.
package com.google.android.gms.location;

/** setPriority sets the priority (100 high accuracy, 102 balanced, 104 low power, 105 passive), setInterval the interval in ms. */
public class LocationRequest {
	int priority = 102;
	long intervalMs = 3600000L;

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long intervalMs) {
		this.intervalMs = intervalMs;
		return this;
	}

	String provider() {
		if (priority == 100) return android.location.LocationManager.GPS_PROVIDER;
		if (priority == 105) return android.location.LocationManager.PASSIVE_PROVIDER;
		return android.location.LocationManager.NETWORK_PROVIDER;
	}
}
