package helpers;

import app.location.AppConstants;

import com.garmetec.garmetec.MyApplication;

/** Bounds of the notification magnitude bars. */
public final class MagnitudeSettings {

	/** Base of the local notification bar. */
	public static final double localScaleMin = 1.0;

	private MagnitudeSettings() {}

	public static double getMinNotifyMag() {
		return AppConstants.minMagnitude();
	}

	/** Lowest local notification magnitude: the bar base with premium, else the free floor. */
	public static double getMinMagLocal() {
		return MyApplication.hasPremiumAccess() ? localScaleMin : AppConstants.notifyMinMagLocFloor;
	}
}
