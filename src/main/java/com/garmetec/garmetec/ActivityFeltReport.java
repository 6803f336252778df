/*
 * Shows the quake named by the eqUid extra together with its felt reports. onCreate reads the rows
 * of quake_reports for that quake id that are not marked deleted, newest time first, just once. It
 * hands them to an ArrayAdapter whose rows reuse the card_webcam layout, filled in by
 * WebcamRowBinder.
 */
package com.garmetec.garmetec;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeReport;
import app.webcam.WebcamRowBinder;

/** The felt reports stored in quake_reports for the quake of the extra eqUid, newest first. */
public class ActivityFeltReport extends ThemedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_felt_report);
		// A missing extra gives 0.
		int eqUid = getIntent().getIntExtra("eqUid", 0);
		Quake quake = Quake.getById(eqUid);
		// When no quake is found, the header keeps the text it has in the layout.
		if (quake != null) ((TextView) findViewById(R.id.feltQuake)).setText(Quake.describe(this, quake, true));

		List<QuakeReport> reports = new ArrayList<>();
		Cursor c = DatabaseHelper.select(null, "quake_reports", "quakeid=? AND deleted=0", "time DESC", 0, 0, false,
				String.valueOf(eqUid));
		try {
			while (c.moveToNext()) reports.add(QuakeReport.fromQuakeCursor(c));
		} finally {
			// Closed in finally, so the cursor is released even when building a report throws.
			DatabaseHelper.closeCursor(c);
		}
		ListView list = findViewById(R.id.feltList);
		// Shown instead of the list when no reports were read.
		list.setEmptyView(findViewById(R.id.feltEmpty));
		list.setAdapter(new ArrayAdapter<QuakeReport>(this, R.layout.card_webcam, reports) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.card_webcam, parent, false);
					// The close button is hidden only on inflation; recycled rows already have it
					// hidden.
					row.findViewById(R.id.closePanel).setVisibility(View.GONE);
				}
				return WebcamRowBinder.bind(getItem(position), row, ActivityFeltReport.this, position);
			}
		});
	}
}
