package app.webcam;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.data.QuakeReport;

import com.garmetec.garmetec.R;

/**
 * Binds one felt report into a card_webcam view: place, time, intensity and the reporter's text.
 */
public final class WebcamRowBinder {

	private WebcamRowBinder() {}

	/** position is the row's index where the card stands in a list (0 for a single card). */
	public static View bind(QuakeReport report, View row, Activity activity, int position) {
		((TextView) row.findViewById(R.id.webcam_place)).setText(report.loc);
		((TextView) row.findViewById(R.id.webcam_time)).setText(
				DateUtils.getRelativeTimeSpanString(report.time * 1000L, System.currentTimeMillis(), 0));
		((TextView) row.findViewById(R.id.webcam_intensity)).setText(
				activity.getString(R.string.report_intensity, report.intensity, report.mag));
		TextView text = row.findViewById(R.id.webcam_text);
		text.setText(report.description);
		text.setVisibility(TextUtils.isEmpty(report.description) ? View.GONE : View.VISIBLE);
		return row;
	}
}
