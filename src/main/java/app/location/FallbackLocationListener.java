/*
 * LocationManager-based fallback that feeds coordinates into LocationHelper's static fields
 * through a single static instance. initLastKnownLocation creates the instance, obtains the
 * manager once permission exists and seeds the coordinates from a last known fix.
 * requestProviderUpdates then registers the instance for updates, relying on the manager set
 * earlier. The first onLocationChanged writes the fix and unregisters, so each request yields at
 * most one update. The network provider is preferred, and GPS is used only when the network
 * provider is disabled.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.garmetec.garmetec.MyApplication;

public class FallbackLocationListener implements LocationListener {

	private static FallbackLocationListener instance;
	
	private LocationManager locationManager;
	
	/**
	 * Runs once per process with permission. The instance is created before the permission check,
	 * so a call after the grant only has to set up the location manager.
	 */
	public static synchronized void initLastKnownLocation(Context context){
		// Once a manager has been obtained, later calls do nothing, so the setup runs once per
		// process after permission is granted.
		if(instance != null && instance.locationManager != null) return;
		Location location = null;
		if(instance == null) instance = new FallbackLocationListener();
		if (!LocationHelper.hasLocationPermission()) return;

		try {
			instance.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// getting network status
			boolean isNetworkEnabled = instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// An enabled network provider with no cached fix still yields null here, and GPS is
			// not tried in that case.
			if(isNetworkEnabled) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					location = instance.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} else {
				// getting GPS status
				boolean isGPSEnabled = instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (isGPSEnabled) {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						location = instance.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}
			}
			// Setting hasGoogleLocation makes LocationHelper's getters return these in-memory
			// values instead of the stored preferences; this fallback fix itself is not persisted.
			if(location != null){
				LocationHelper.setLatitude(location.getLatitude());
				LocationHelper.setLongitude(location.getLongitude());
				LocationHelper.hasGoogleLocation = true;
			}
		} catch (NullPointerException e) {
		}
	}

	public static void requestProviderUpdates() {
		// The instance check guards only against a missing initLastKnownLocation call; the manager
		// is assumed to have been set by it.
		if(instance == null) return;
		if (!LocationHelper.hasLocationPermission()) return;
		if(instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Updates are throttled to at least 120000 ms, which is 2 minutes, and 500 metres
				// between deliveries.
				instance.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 500.0f, instance);
			}
		} else if(instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				instance.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 500.0f, instance);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationHelper.setLatitude(location.getLatitude());
		LocationHelper.setLongitude(location.getLongitude());
		LocationHelper.hasGoogleLocation = true;
		// Removing the listener right after the first fix turns each registration into a single
		// update.
		if(instance != null) instance.locationManager.removeUpdates(instance);
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
