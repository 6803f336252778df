package app.location;

import app.data.Quake;

public final class AppConstants {

	/** Values of the pref showTimeOfQuakesInListAs; the filter screen reads 0 and 1 back. */
	public static final int TIME_FORMAT_LOCAL = 0;
	public static final int TIME_FORMAT_USGS = 1;
	public static final int TIME_FORMAT_RELATIVE = 2;

	/** Lowest list magnitudes without premium (24 hour range). */
	public static final double minMagWorldFloor = 2.5;
	public static final double minMagLocFloor = 1.5;
	public static final double MIN_MAG_WORLD_FREE = minMagWorldFloor;
	public static final double MIN_MAG_LOCAL_FREE = minMagLocFloor;
	/** Lowest local notification magnitude without premium. */
	public static final double notifyMinMagLocFloor = 2.0;

	public static final double volcScaleMin = 1.0, volcScaleMax = 2.0;
	public static final double eqScaleMin = 1.0, eqScaleMax = 2.0;

	/** Widget minimum magnitude. */
	public static final double defaultMinMag = 4.0;

	private AppConstants() {}

	/** No notification is posted below this magnitude. */
	public static double minMagnitude() {
		return 1.0;
	}

	/** Display name of a feed source that sent no name. */
	public static String sourceName(int sourceId) {
		return sourceId == Quake.SOURCE_UNCONFIRMED ? "Unconfirmed" : "Source " + sourceId;
	}
}
