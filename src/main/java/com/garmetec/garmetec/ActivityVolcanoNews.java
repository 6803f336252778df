/*
 * Reads the serializable snapshot from the intent and copies its volcano name, title, date and
 * summary into four text views.
 */
package com.garmetec.garmetec;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import app.data.VolcanoNewsSnapshot;
import app.location.BaseActivity;

/**
 * One volcano news item and its volcano, from the snapshot a volcano notification carries.
 */
public class ActivityVolcanoNews extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volcano_news);
        setTitle(R.string.lblVolcanoNews);

        VolcanoNewsSnapshot s = (VolcanoNewsSnapshot) getIntent().getSerializableExtra("extra_volcano_news_snapshot");
        // Without a snapshot only the screen title is set.
        if (s == null) return;
        ((TextView) findViewById(R.id.vn_volcano)).setText(s.volcanoName);
        ((TextView) findViewById(R.id.vn_title)).setText(s.title);
        // The date is in seconds, and a value of 0 or less leaves the date view as inflated.
        if (s.date > 0)
            ((TextView) findViewById(R.id.vn_date)).setText(DateUtils.formatDateTime(this, s.date * 1000L,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        ((TextView) findViewById(R.id.vn_summary)).setText(s.summary);
    }
}
