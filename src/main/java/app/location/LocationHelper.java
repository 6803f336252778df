/*
 * Static facade that keeps the last known coordinates, preferring the fused location provider and
 * handing off to FallbackLocationListener until a fused fix has ever been persisted. Coordinates
 * live in static fields; the hasGoogleLocation flag decides whether the getters return them or the
 * values stored under lastLat and lastLon. initLocation must run first, because
 * startLocationUpdates and stopLocationUpdates do nothing without the instance it creates. Each
 * fused fix is written both to the fields and to preferences.
 */
package app.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.garmetec.garmetec.MyApplication;

public final class LocationHelper {

	/**
	 * These starting values are replaced from preferences on the first initLocation call.
	 */
	private static double lastLatitude = 37.75;
	private static double lastLongitude = 14.99;

	public static boolean hasGoogleLocation = false;
	
	private static LocationHelper instance;
	
	public static int permissionRequestCount = 0;
	
	private FusedLocationProviderClient fusedLocationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	
	public static double getLatitude(){
		// Until a live fix has arrived, the persisted value is returned, which after a restart is
		// the last fix saved in an earlier run.
		if(!hasGoogleLocation) {
			return MyApplication.getDoublePref("lastLat");
		}
		return lastLatitude;
	}
	
	public static double getLongitude(){
		if(!hasGoogleLocation) {
			return MyApplication.getDoublePref("lastLon");
		}
		return lastLongitude;
	}

	public static boolean hasLocationPermission(){
		int result = ContextCompat.checkSelfPermission(MyApplication.getInstance(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// Either coarse or fine permission is enough. With neither, hasGoogleLocation is cleared
		// so the getters go back to the stored preferences.
		if(result == PackageManager.PERMISSION_GRANTED) return true;
		result = ContextCompat.checkSelfPermission(MyApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION);
		if(result == PackageManager.PERMISSION_GRANTED) return true;
		else {
			hasGoogleLocation = false;
			return false;
		}
	}
	
	public static void initLocation(Context context){
		// Returns early once a fused client exists. The instance is created before the permission
		// check, so a later call made after the grant only has to build the client.
		if(instance != null && instance.fusedLocationClient != null) return;
		if(instance == null) {
			instance = new LocationHelper();
			lastLatitude = MyApplication.getDoublePref("lastLat");
			lastLongitude = MyApplication.getDoublePref("lastLon");
		}
		if(!LocationHelper.hasLocationPermission()) return;

		try {
			instance.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
			// fetch last known location
			instance.fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						lastLatitude = location.getLatitude();
						lastLongitude = location.getLongitude();
						MyApplication.putDoublePref("lastLat", lastLatitude);
						MyApplication.putDoublePref("lastLon", lastLongitude);
						hasGoogleLocation = true;
						MyApplication.putBoolPref("locationFromGoogle", true);
					}
				}
			});
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		// The persisted flag is set only by a successful fused fix, so the fallback listener is
		// initialised until one has been stored in some run.
		if(!MyApplication.getBoolPref("locationFromGoogle", false)) FallbackLocationListener.initLastKnownLocation(context);
	}
	
	public static boolean isLocationEnabled(Context context) {
	    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    boolean gps_enabled = false, network_enabled = false;
	    // Each provider query is wrapped separately, so a failure on GPS still lets the network
	    // provider be checked; a failed query counts as disabled.
	    try {
	        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch(Exception ignored) {}
	    try {
	        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch(Exception ignored) {}
	    return gps_enabled || network_enabled;
	}
	
	public static void setLatitude(double lat){
		lastLatitude = lat;
	}
	
	public static void setLongitude(double lon){
		lastLongitude = lon;
	}

	public static boolean shouldAskPermission(){
		// Holding either permission means there is never a reason to ask.
		if(hasLocationPermission()) return false;
		long lastPermissionQuery = MyApplication.getLongPref("lastLocationPermission");
		long now = System.currentTimeMillis();
		// wait 3 hours plus 10 more minutes for every request already made
		long phase = 10800000L + 600000L * (permissionRequestCount + 1);
		if(now - lastPermissionQuery > phase){
			// The counter is static and not persisted, so it restarts at zero in each new process.
			++permissionRequestCount;
			return true;
		}
		return false;

	}

	public static void startLocationUpdates(){
		if(instance == null) return;
		if(!LocationHelper.hasLocationPermission()) return;

		try {
			// A start before the previous one's fix replaces its callback, which is removed first.
			stopLocationUpdates();
			instance.locationRequest = new LocationRequest()
					.setPriority(105);
			long interval = 300000L;
			// Without a live fix, polling runs every 30000 ms (30 seconds) instead of every 300000
			// ms (5 minutes).
			if(!hasGoogleLocation) interval = 30000L;
			instance.locationRequest.setInterval(interval);
			instance.locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					if (locationResult == null) {
						return;
					}
					Location location = locationResult.getLastLocation();
					lastLatitude = location.getLatitude();
					lastLongitude = location.getLongitude();
					hasGoogleLocation = true;
					MyApplication.putBoolPref("locationFromGoogle", true);
					MyApplication.putDoublePref("lastLat", lastLatitude);
					MyApplication.putDoublePref("lastLon", lastLongitude);
					// The callback removes itself after storing the first result, so each start
					// delivers one fix.
					if(instance != null) if(instance.fusedLocationClient != null) if(instance.locationCallback != null) instance.fusedLocationClient.removeLocationUpdates(instance.locationCallback);
				}
			};
			// Registering on the main looper makes the callback run on the main thread; without a
			// client, no request is made and only the fallback path below can run.
			if(instance.fusedLocationClient != null) instance.fusedLocationClient.requestLocationUpdates(instance.locationRequest, instance.locationCallback, Looper.getMainLooper());
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		// The fallback listener is asked for updates only while no fused fix has ever been
		// persisted.
		if(!MyApplication.getBoolPref("locationFromGoogle", false)) FallbackLocationListener.requestProviderUpdates();
	}
	
	public static void stopLocationUpdates(){
		if(instance == null) return;
		if(instance.fusedLocationClient == null) return;
		if(instance.locationCallback == null) return;
		instance.fusedLocationClient.removeLocationUpdates(instance.locationCallback);
		// Clearing the callback makes repeated stop calls no-ops until the next start.
		instance.locationCallback = null;
	}
}
