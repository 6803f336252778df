/*
 * Lists the stored QuakeArea entries, each with an enable checkbox and a remove button, and adds
 * new areas from the form fields. Removing or adding goes through QuakeArea and then refresh,
 * which reloads the whole list from QuakeArea.all sorted by id. Toggling the checkbox saves that
 * one area without a reload. A radius is typed in miles or km depending on the unitsMiles pref and
 * stored in km.
 */
package com.garmetec.garmetec;

import app.data.QuakeArea;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The user's areas (QuakeArea) for notifications and the list filter: each can be switched on or
 * off and removed, and a new one added from name, position, radius (display unit) and magnitude.
 */
public class ActivityLocations extends ThemedActivity {

	/**
	 * Read once when the activity is constructed; a change to the pref applies only to a new
	 * instance.
	 */
	private final boolean useMiles = MyApplication.isPrefEnabled("unitsMiles");
	private ArrayAdapter<QuakeArea> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations);

		final String unit = useMiles ? "mi" : "km";
		adapter = new ArrayAdapter<QuakeArea>(this, R.layout.row_location) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) row = getLayoutInflater().inflate(R.layout.row_location, parent, false);
				final QuakeArea area = getItem(position);
				CheckBox box = row.findViewById(R.id.locationEnabled);
				// Clearing the listener before setChecked keeps a recycled row from saving the
				// area it showed before with the new row's state.
				box.setOnCheckedChangeListener(null);
				box.setText(area.name + " (" + Math.round(area.radius()) + " " + unit + ", M" + area.minMagnitude + "+)");
				box.setChecked(area.enabled);
				box.setOnCheckedChangeListener((b, checked) -> {
					area.enabled = checked;
					QuakeArea.save(area);
				});
				row.findViewById(R.id.locationRemove).setOnClickListener(v -> {
					QuakeArea.remove(area.id);
					refresh();
				});
				return row;
			}
		};
		ListView list = findViewById(R.id.locationList);
		list.setEmptyView(findViewById(R.id.locationEmpty));
		list.setAdapter(adapter);

		((EditText) findViewById(R.id.locationRadius)).setHint(getString(R.string.locations_radius) + " (" + unit + ")");
		// The last known position is the starting point for a new area.
		if (MyApplication.getDoublePref("lastLat") != 0 || MyApplication.getDoublePref("lastLon") != 0) {
			((EditText) findViewById(R.id.locationLat)).setText(String.valueOf(MyApplication.getDoublePref("lastLat")));
			((EditText) findViewById(R.id.locationLon)).setText(String.valueOf(MyApplication.getDoublePref("lastLon")));
		}
		findViewById(R.id.locationAdd).setOnClickListener(v -> addArea());
		refresh();
	}

	private void refresh() {
		adapter.clear();
		adapter.addAll(QuakeArea.all());
		// Sorting by id ascending keeps the rows in a fixed order.
		adapter.sort((a, b) -> Long.compare(a.id, b.id));
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void addArea() {
		QuakeArea area = new QuakeArea();
		try {
			area.name = text(R.id.locationName);
			area.latitude = Double.parseDouble(text(R.id.locationLat));
			area.longitude = Double.parseDouble(text(R.id.locationLon));
			// An empty radius keeps QuakeArea's default radiusKm; miles are converted to km, so 10
			// mi becomes 16.09344 km.
			if (!text(R.id.locationRadius).isEmpty())
				area.radiusKm = Double.parseDouble(text(R.id.locationRadius)) * (useMiles ? 1.609344 : 1);
			if (!text(R.id.locationMinMag).isEmpty())
				area.minMagnitude = Double.parseDouble(text(R.id.locationMinMag));
		} catch (NumberFormatException e) {
			// Any unparsable number, including an empty latitude or longitude, empties the name so
			// the check below rejects the area.
			area.name = "";
		}
		// Requires a name, a latitude within ±90, a longitude within ±180 and a positive radius;
		// latitude 95 or radius 0 shows the toast and saves nothing.
		if (area.name.isEmpty() || Math.abs(area.latitude) > 90 || Math.abs(area.longitude) > 180 || area.radiusKm <= 0) {
			MyApplication.showToast(getString(R.string.locations_invalid), Toast.LENGTH_SHORT);
			return;
		}
		QuakeArea.save(area);
		((EditText) findViewById(R.id.locationName)).setText("");
		refresh();
	}
}
