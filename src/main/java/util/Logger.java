package util;

import android.util.Log;

/** The app's log: levels 0 debug, 1 info, 2 warning. */
public final class Logger {

	private static final String TAG = "Garmetec";

	/** Time of the last feed request (ms). */
	public static long lastRequestTime;
	/** Start of the last response that could not be parsed. */
	public static String preview = "";
	/** First activity start (ms). */
	public static long appStartTime;

	private Logger() {}

	public static void log(int level, String message) {
		if (level >= 2) Log.w(TAG, message);
		else if (level == 1) Log.i(TAG, message);
		else Log.d(TAG, message);
	}

	public static void log(String message) {
		log(0, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
