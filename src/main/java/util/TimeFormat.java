package util;

import android.content.Context;
import android.text.format.DateUtils;

public final class TimeFormat {

	private TimeFormat() {}

	/** Relative time of an epoch-seconds value: "5 minutes ago". */
	public static String timeAgo(Context context, long epochSeconds) {
		return DateUtils.getRelativeTimeSpanString(epochSeconds * 1000L, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
