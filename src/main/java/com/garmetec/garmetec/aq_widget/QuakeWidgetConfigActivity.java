/*
 * Edits one home-screen widget's settings in place and hands them back to WidgetConfigs. onCreate
 * loads the settings for the widget id in the intent and fills every view from them. Each spinner
 * change is written into settings straight away by onItemSelected, and the country picker writes
 * its code the same way. The text fields and checkboxes are read only in onSave. onSave then
 * stores the settings, asks the widgets to redraw and returns RESULT_OK.
 */
package com.garmetec.garmetec.aq_widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetec.garmetec.EqListFragment;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import app.data.QuakeArea;
import app.location.CountryPickerDialog;

/**
 * Edits one widget's settings (type, name, title, minimum magnitude, time range, area, order,
 * number of quakes, row limit, region) and saves them where WidgetConfigs.load reads them.
 */
public class QuakeWidgetConfigActivity extends WidgetConfigActivity {

  /**
   * Spinner position i is index i here; the labels are built as "M" plus the whole number, so 0f
   * gives "M0+".
   */
  static final float[] MAGS = {0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f};
  /**
   * Ages in seconds (1 h, 6 h, 1 day, 2 days, 7 days); the entries of R.array.widget_ages must
   * stand in this same order.
   */
  static final long[] AGES = {3600L, 21600L, 86400L, 172800L, 604800L};

  /**
   * INVALID_APPWIDGET_ID when the launching intent carries no widget id.
   */
  private int widgetId;
  private WidgetConfigs.WidgetSettings settings;
  /**
   * The area spinner has one more entry than this array: position 0 is "-", and position i+1 maps
   * to areas[i].
   */
  private QuakeArea[] areas;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_widget_config);
      widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      // Set before anything else so that leaving without saving reports RESULT_CANCELED for this
      // widget id.
      setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
      settings = WidgetConfigs.load(this, widgetId, MyApplication.getIntPrefOrZero("maxAge"));
      areas = QuakeArea.all();

      ((EditText) findViewById(R.id.widgetName)).setText(settings.name);
      ((CheckBox) findViewById(R.id.widgetShowTitle)).setChecked(settings.showTitle);
      bind(R.id.widgetType, getResources().getStringArray(R.array.widget_types), settings.type);
      String[] mags = new String[MAGS.length];
      // Picks the last entry not above minMag: a minMag of 4.5 selects index 4 ("M4+"), and a
      // value below 0 leaves index 0.
      int magPos = 0;
      for (int i = 0; i < MAGS.length; i++) {
          mags[i] = "M" + (int) MAGS[i] + "+";
          if (MAGS[i] <= settings.minMag) magPos = i;
      }
      bind(R.id.widgetMinMag, mags, magPos);
      int agePos = 0;
      // Same rule for the age: 100000 s selects 86400 (index 2), and anything under 3600 stays at
      // index 0.
      for (int i = 0; i < AGES.length; i++) if (AGES[i] <= settings.maxAgeSec) agePos = i;
      bind(R.id.widgetMaxAge, getResources().getStringArray(R.array.widget_ages), agePos);
      String[] names = new String[areas.length + 1];
      names[0] = "-";
      int areaPos = 0;
      for (int i = 0; i < areas.length; i++) {
          names[i + 1] = areas[i].name;
          // A stored locationId that matches no area keeps position 0, the "-" entry.
          if (areas[i].id == settings.locationId) areaPos = i + 1;
      }
      bind(R.id.widgetArea, names, areaPos);
      bind(R.id.widgetSorting, getResources().getStringArray(R.array.widget_sortings), settings.sorting);
      ((EditText) findViewById(R.id.widgetMaxNum)).setText(String.valueOf(settings.maxNum));
      ((CheckBox) findViewById(R.id.widgetManualLimit)).setChecked(settings.manualLimitEnabled);
      ((EditText) findViewById(R.id.widgetManualMax)).setText(String.valueOf(settings.manualMaxItems));
      // the region as the filter screen has it: 0 worldwide, 1 continent, 2 country, 3 a state
      bind(R.id.widgetRegion, getResources().getStringArray(R.array.widget_regions), settings.filterMode);
      bind(R.id.widgetContinent, getResources().getStringArray(R.array.continent_filter), settings.continent);
      bind(R.id.widgetStateUS, getResources().getStringArray(R.array.US_filter_state), settings.stateUS);
      bind(R.id.widgetStateCA, getResources().getStringArray(R.array.CA_filter_state), settings.stateCA);
      bind(R.id.widgetStateAU, getResources().getStringArray(R.array.AU_filter_state), settings.stateAU);
      showCountry();
      findViewById(R.id.widgetCountry).setOnClickListener(v -> {
          CountryPickerDialog picker = CountryPickerDialog.newInstance(getString(R.string.daysfilterbycountry));
          // The picker only stores the code; showCountry refreshes the label and which state
          // spinner is visible.
          picker.setListener((name, code) -> {
              settings.country = code;
              showCountry();
          });
          picker.show(getFragmentManager(), "COUNTRY_PICKER");
      });
      findViewById(R.id.widgetSave).setOnClickListener(this::onSave);
  }

  /** The chosen country's name, and the state list of US, CA or AU. */
  private void showCountry() {
      ((TextView) findViewById(R.id.widgetCountry)).setText(settings.country.isEmpty()
              ? getString(R.string.daysfilterbycountry) : ParseUtils.getCountryName(settings.country));
      // At most one of the three state spinners is shown. The hidden ones keep their positions and
      // are still saved.
      int states = EqListFragment.stateArray(settings.country);
      findViewById(R.id.widgetStateUS).setVisibility(states == R.array.US_filter_state ? View.VISIBLE : View.GONE);
      findViewById(R.id.widgetStateCA).setVisibility(states == R.array.CA_filter_state ? View.VISIBLE : View.GONE);
      findViewById(R.id.widgetStateAU).setVisibility(states == R.array.AU_filter_state ? View.VISIBLE : View.GONE);
  }

  private void bind(int spinnerId, String[] items, int selected) {
      Spinner sp = findViewById(spinnerId);
      ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
      a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      sp.setAdapter(a);
      // The listener is attached after this call. If the spinner then reports its starting
      // position, the value is snapped to the list: a minMag of 4.5 becomes 4.
      sp.setSelection(selected, false);
      sp.setOnItemSelectedListener(this);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      // Spinners are told apart by view id, and pos indexes the same arrays that bind filled.
      int v = parent.getId();
      if (v == R.id.widgetType) settings.type = pos;
      else if (v == R.id.widgetMinMag) settings.minMag = MAGS[pos];
      else if (v == R.id.widgetMaxAge) settings.maxAgeSec = AGES[pos];
      else if (v == R.id.widgetArea) settings.locationId = pos == 0 ? 0L : areas[pos - 1].id;
      else if (v == R.id.widgetSorting) settings.sorting = pos;
      else if (v == R.id.widgetRegion) settings.filterMode = pos;
      else if (v == R.id.widgetContinent) settings.continent = pos;
      else if (v == R.id.widgetStateUS) settings.stateUS = pos;
      else if (v == R.id.widgetStateCA) settings.stateCA = pos;
      else if (v == R.id.widgetStateAU) settings.stateAU = pos;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  private void onSave(View v) {
      settings.name = ((EditText) findViewById(R.id.widgetName)).getText().toString().trim();
      settings.showTitle = ((CheckBox) findViewById(R.id.widgetShowTitle)).isChecked();
      // The current value is passed as the fallback for text that does not parse, such as an empty
      // field.
      settings.maxNum = ParseUtils.parseInt(((EditText) findViewById(R.id.widgetMaxNum)).getText().toString(), settings.maxNum);
      settings.manualLimitEnabled = ((CheckBox) findViewById(R.id.widgetManualLimit)).isChecked();
      settings.manualMaxItems = ParseUtils.parseInt(((EditText) findViewById(R.id.widgetManualMax)).getText().toString(),
              settings.manualMaxItems);
      // The settings are saved before requestUpdate, so the redraw reads the new values.
      WidgetConfigs.save(widgetId, settings);
      QuakeWidgetProvider.requestUpdate(this, true);
      setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
      finish();
  }
}
