// Stand-in for fused location: requests go to the framework LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** The newest last-known fix of the framework providers, and updates from the provider the priority names. */
public class FusedLocationProviderClient {
	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressWarnings("MissingPermission")
	public Task<Location> getLastLocation() {
		Location best = null;
		for (String p : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(p);
			if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
		}
		return new Task<>(best);
	}

	@SuppressWarnings("MissingPermission")
	public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		String provider = request.provider();
		// With no provider of the mapped name, this stub registers nothing and the callback never
		// fires; the real fused client ties no request to one framework provider.
		if (!manager.getAllProviders().contains(provider)) return;
		LocationListener l = location -> callback.onLocationResult(new LocationResult(location));
		listeners.put(callback, l);
		manager.requestLocationUpdates(provider, request.intervalMs, 0f, l, looper);
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener l = listeners.remove(callback);
		if (l != null) manager.removeUpdates(l);
	}
}
