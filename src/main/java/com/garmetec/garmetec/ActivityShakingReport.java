package com.garmetec.garmetec;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Quake;
import app.data.QuakeReport;
import app.location.LocationHelper;

/**
 * The user's own report of shaking: intensity (Mercalli I-X, I meaning not felt), a description
 * and the user's location, stored in own_reports. With the extra quakeId it is the report for
 * that quake (magnitude, time and place from it); didNotFeel preselects "not felt".
 */
public class ActivityShakingReport extends ThemedActivity {

	private int quakeId;
	private Quake quake;
	private Spinner intensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shaking_report);
		quakeId = getIntent().getIntExtra("quakeId", 0);
		quake = quakeId > 0 ? Quake.getById(quakeId) : null;

		TextView title = findViewById(R.id.shakingQuake);
		if (quake != null) title.setText(Quake.describe(this, quake, true));
		else title.setText(R.string.shaking_no_quake);
		((TextView) findViewById(R.id.shakingLocation)).setText(getString(R.string.shaking_location,
				LocationHelper.getLatitude(), LocationHelper.getLongitude()));

		intensity = findViewById(R.id.shakingIntensity);
		intensity.setSelection(getIntent().getBooleanExtra("didNotFeel", false) ? 0 : 1);
		findViewById(R.id.shakingSave).setOnClickListener(v -> save());
	}

	private void save() {
		int now = (int) (System.currentTimeMillis() / 1000L);
		String description = ((EditText) findViewById(R.id.shakingDescription)).getText().toString().trim();
		QuakeReport.saveOwnReport(0, quakeId, quake != null ? (int) quake.time : now, now,
				LocationHelper.getLatitude(), LocationHelper.getLongitude(), quake != null ? quake.magnitude : 0,
				intensity.getSelectedItemPosition() + 1, quake != null ? quake.location : "", description,
				quake != null, 0, 0, "", 0);
		MyApplication.showToast(getString(R.string.shaking_saved), Toast.LENGTH_SHORT);
		finish();
	}
}
