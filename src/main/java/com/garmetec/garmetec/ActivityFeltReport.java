package com.garmetec.garmetec;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeReport;

/** The felt reports stored in quake_reports for the quake of the extra eqUid, newest first. */
public class ActivityFeltReport extends ThemedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_felt_report);
		int eqUid = getIntent().getIntExtra("eqUid", 0);
		Quake quake = Quake.getById(eqUid);
		if (quake != null) ((TextView) findViewById(R.id.feltQuake)).setText(Quake.describe(this, quake, true));

		List<String> rows = new ArrayList<>();
		Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("quake_reports", null,
				"quakeid=? AND deleted=0", new String[]{String.valueOf(eqUid)}, null, null, "time DESC");
		try {
			while (c.moveToNext()) {
				QuakeReport r = QuakeReport.fromQuakeCursor(c);
				String row = getString(R.string.report_intensity, r.intensity, r.mag) + " · "
						+ DateUtils.getRelativeTimeSpanString(r.time * 1000L) + "\n" + (r.loc != null ? r.loc : "");
				if (r.description != null && !r.description.isEmpty()) row += "\n" + r.description;
				rows.add(row);
			}
		} finally {
			c.close();
		}
		ListView list = findViewById(R.id.feltList);
		list.setEmptyView(findViewById(R.id.feltEmpty));
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}
}
