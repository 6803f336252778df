/*
 * Copies the parcelable QuakeInfo into three text views: the magnitude with the name, the date
 * with the time relative to now, and the coordinates with the depth and the magnitude type.
 */
package com.garmetec.garmetec;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import app.data.QuakeInfo;
import app.location.BaseActivity;

import java.util.Locale;

/**
 * One quake, from the QuakeInfo snapshot a quake notification carries (extra "snapshot").
 */
public class ActivitySingleViewEQ extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_view_eq);
        setTitle(R.string.lblQuake);

        QuakeInfo q = getIntent().getParcelableExtra("snapshot");
        // Without a snapshot only the title is set, and the rest of the layout stays as inflated.
        if (q == null) return;
        ((TextView) findViewById(R.id.eq_title)).setText("M" + q.magnitude + " " + q.name);
        // q.time is in seconds and DateUtils takes milliseconds. The details use Locale.ENGLISH so
        // the decimal point is kept on any device, and a latitude of 35.6789 shows as 35.68.
        long ms = q.time * 1000L;
        ((TextView) findViewById(R.id.eq_time)).setText(DateUtils.formatDateTime(this, ms,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR)
                + " - " + DateUtils.getRelativeTimeSpanString(ms));
        ((TextView) findViewById(R.id.eq_details)).setText(String.format(Locale.ENGLISH,
                "%.2f, %.2f\n%s: %.1f km\n%s", q.latitude, q.longitude, getString(R.string.lblDepth),
                q.depth, q.magType == null ? "" : q.magType));
    }
}
