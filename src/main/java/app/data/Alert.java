package app.data;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * An alert shown in the alert card: title, description, time and its offsets (km) from the site.
 */
public class Alert {

	public int id;
	public String title = "", description = "";
	/** Epoch seconds. */
	public long time;
	public float depth, latitude, longitude;
	/** Show the latitude offset under the south label whatever its sign. */
	public boolean south;

	public static String getTitle(Alert a) {
		return a.title;
	}

	public static String getDescription(Alert a) {
		return a.description;
	}

	public static boolean useSouthLabel(Alert a) {
		return a.south;
	}

	public boolean hasDescription() {
		return description != null && !description.isEmpty();
	}

	public String formatTime(Context context) {
		return DateUtils.formatDateTime(context, time * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}
}
