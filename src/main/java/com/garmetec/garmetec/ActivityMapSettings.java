package com.garmetec.garmetec;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import app.location.AppConstants;

/**
 * The map prefs that MapFragment and MainActivity read: map type, what is shown, the magnitude
 * quick filter, the lowest volcano level and the sizes of quake circles and volcano icons. Each
 * choice is stored at once; the map reads them again when it is shown.
 */
public class ActivityMapSettings extends ThemedActivity {

	private static final int[] groupIds = {R.id.mapSettingsMapType, R.id.mapSettingsShowOnMap, R.id.mapSettingsMinMag, R.id.mapSettingsMinLevel};
	private static final String[] groupKeys = {"mapType", "showOnMap", "mapQuickfilter", "minLevel"};
	private static final int[] labelIds = {R.array.mapsettings_map_types, R.array.mapsettings_show, R.array.mapsettings_min_mag, R.array.mapsettings_min_level};
	// The stored value of each button; a value not listed checks the first (MapFragment's default).
	private static final int[][] groupValues = {{2, 3}, {0, 1, 2}, {0, 3, 4, 5, 6}, {0, 1, 2, 3, 4}};
	private static final int[] scaleIds = {R.id.mapSettingsEqScale, R.id.mapSettingsVolcanoScale};
	private static final String[] scaleKeys = {"scaleOfEQCircles", "scaleOfVolcanoIcons"};
	private static final double[][] scaleRanges = {{AppConstants.eqScaleMin, AppConstants.eqScaleMax}, {AppConstants.volcScaleMin, AppConstants.volcScaleMax}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_settings);
		if (!MyApplication.hasVolcanoes()) findViewById(R.id.mapSettingsVolcanoPart).setVisibility(View.GONE);

		for (int g = 0; g < groupIds.length; g++) {
			final String key = groupKeys[g];
			final int[] values = groupValues[g];
			String[] labels = getResources().getStringArray(labelIds[g]);
			RadioGroup group = findViewById(groupIds[g]);
			int stored = MyApplication.getIntPrefOrZero(key);
			int checked = 0;
			for (int i = 0; i < values.length; i++) {
				RadioButton button = new RadioButton(this);
				button.setText(labels[i]);
				group.addView(button);
				if (values[i] == stored) checked = i;
			}
			group.check(group.getChildAt(checked).getId());
			group.setOnCheckedChangeListener((gr, id) -> {
				int i = gr.indexOfChild(gr.findViewById(id));
				if (i >= 0) MyApplication.putInt(key, values[i]);
			});
		}

		// The sizes go in steps of a tenth between the app's limits.
		for (int s = 0; s < scaleIds.length; s++) {
			final String key = scaleKeys[s];
			final double min = scaleRanges[s][0];
			SeekBar bar = findViewById(scaleIds[s]);
			bar.setMax((int) Math.round((scaleRanges[s][1] - min) * 10));
			bar.setProgress((int) Math.round((MyApplication.getDouble(key) - min) * 10));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) MyApplication.putDouble(key, min + progress / 10.0);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		}
	}
}
