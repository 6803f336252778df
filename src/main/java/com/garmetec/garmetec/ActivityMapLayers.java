/*
 * Shows a quick map-layer settings screen whose radio groups, status buttons and magnitude labels
 * take their starting state from MyApplication preferences in onCreate, and write each change
 * straight back with putInt or putBoolean. onCreate also compares the row counts of the faults and
 * pboundaries tables with the line counts of two raw resources, then starts DataLoader. While
 * either table is short it shows a progress bar, which onLoadProgress keeps updating. The progress
 * listener is registered in onCreate and onResume and cleared in onPause. onRadioButtonClicked
 * maps each radio id to a preference write and toggles the dependent sections, while premium-only
 * options are hidden or refused when MyApplication.isPremium is false.
 */
package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.data.DatabaseHelper;
import com.garmetec.garmetec.s.DataLoader;

/**
 * Implements DataLoader.LoadProgressListener so the loader can report per-table progress to
 * onLoadProgress.
 */
public class ActivityMapLayers extends Activity implements DataLoader.LoadProgressListener {
    /**
     * Paints the five status buttons so that every button whose index is at or above minLevel gets
     * background_medium and every lower one gets background_light. Button 4 is always medium, even
     * when minLevel is above 4. Example: minLevel 2 darkens buttons 2, 3 and 4 and lightens 0 and
     * 1, while minLevel 0 or below darkens all five.
     */
    private void setStatusButtons(int minLevel) {
        int colorLit = getResources().getColor(R.color.background_light);
        int colorDark = getResources().getColor(R.color.background_medium);

        findViewById(R.id.button_status4).setBackgroundColor(colorDark);
        if (minLevel > 3) {
            findViewById(R.id.button_status3).setBackgroundColor(colorLit);
            findViewById(R.id.button_status2).setBackgroundColor(colorLit);
            findViewById(R.id.button_status1).setBackgroundColor(colorLit);
            findViewById(R.id.button_status0).setBackgroundColor(colorLit);
        } else {
            findViewById(R.id.button_status3).setBackgroundColor(colorDark);
            if (minLevel > 2) {
                findViewById(R.id.button_status2).setBackgroundColor(colorLit);
                findViewById(R.id.button_status1).setBackgroundColor(colorLit);
                findViewById(R.id.button_status0).setBackgroundColor(colorLit);
            } else {
                findViewById(R.id.button_status2).setBackgroundColor(colorDark);
                if (minLevel > 1) {
                    findViewById(R.id.button_status1).setBackgroundColor(colorLit);
                    findViewById(R.id.button_status0).setBackgroundColor(colorLit);
                } else {
                    findViewById(R.id.button_status1).setBackgroundColor(colorDark);
                    if (minLevel > 0) {
                        findViewById(R.id.button_status0).setBackgroundColor(colorLit);
                    } else {
                        findViewById(R.id.button_status0).setBackgroundColor(colorDark);
                    }
                }
            }
        }
    }

    /**
     * Switches the legend between depth mode and age mode, then fills the three age labels. When
     * visible is false, scale is ignored and only the depth legend stays shown. In age mode a
     * non-premium user gets the scale picker hidden and the stored ageColorScale reset to 0, so
     * the labels are then computed as for scale 0.
     */
    private void updateAgeScaleLegend(boolean visible, int scale) {
        RadioGroup groupAge = findViewById(R.id.radioGroup_ageScale);

        if (!visible) {
            findViewById(R.id.eqAges).setVisibility(View.GONE);
            findViewById(R.id.eqDepths).setVisibility(View.VISIBLE);
            groupAge.setVisibility(View.GONE);
            findViewById(R.id.ageIntervals).setVisibility(View.GONE);
        } else {
            findViewById(R.id.eqDepths).setVisibility(View.GONE);
            findViewById(R.id.eqAges).setVisibility(View.VISIBLE);
            groupAge.setVisibility(View.VISIBLE);
            if (!MyApplication.isPremium()) {
                groupAge.setVisibility(View.GONE);
                findViewById(R.id.ageIntervals).setVisibility(View.GONE);

                MyApplication.putInt("ageColorScale", 0);
                scale = 0;
            } else {
                int resId;
                if (scale == 0) resId = R.id.ageScale_Auto;
                else if (scale == 1) resId = R.id.ageScale_1d2d;
                else if (scale == 2) resId = R.id.ageScale_1h6h;
                else resId = R.id.ageScale_1h24h;

                // Only the premium branch syncs the picker's checked button, and any scale above 2
                // selects ageScale_1h24h.
                groupAge.check(resId);
            }

            // set legend
            int interval = MyApplication.getInt("maxAge");

            // The defaults put 6 into the ###X### placeholder, and the branches below overwrite
            // some or all three labels.
            String one = getString(R.string.pasthour);
            String two = getString(R.string.pastXhours).replace("###X###", "6");
            String three = getString(R.string.moreThanXhours).replace("###X###", "6");

            // Scale 1 uses the day-based strings. Scale 3, or scale 0 when maxAge is exactly
            // 172800, keeps pasthour but substitutes 24. Scale 0 with maxAge above 172800 also
            // uses the day-based strings. Scale 2, and scale 0 with maxAge below 172800, keep the
            // defaults. Example: scale 0 with maxAge 172800 gives pasthour, then pastXhours and
            // moreThanXhours both filled with 24.
            if (scale == 1) {
                one = getString(R.string.past24hours);
                two = getString(R.string.past48hours);
                three = getString(R.string.moreThan2days);
            } else if (scale == 3 || (scale == 0 && interval == 172800)) {
                two = getString(R.string.pastXhours).replace("###X###", "24");
                three = getString(R.string.moreThanXhours).replace("###X###", "24");
            } else if (scale == 0 && interval > 172800) {
                one = getString(R.string.past24hours);
                two = getString(R.string.past48hours);
                three = getString(R.string.moreThan2days);
            }

            ((TextView) findViewById(R.id.legendAgeColor1)).setText(one);
            ((TextView) findViewById(R.id.legendAgeColor2)).setText(two);
            ((TextView) findViewById(R.id.legendAgeColor3)).setText(three);
        }
    }

    /**
     * Reacts only to tables 7 and 8, returning true for them and false for any other table. Each
     * report is turned into a shift value, scaled against 14940 (the same total onCreate treats as
     * a full bar), and clamped at 100.
     */
    @Override
    public boolean onLoadProgress(int table, int progress) {
        if (table == 8 || table == 7) {
            int shift = 0;
            // Table 8 counts up from 12903. Table 7 is offset so that its progress of 8656 gives
            // the full 14940. A table 7 value above 8656 leaves shift at 0, which sets the bar
            // back to 0.
            if (table == 8) {
                shift = progress - 12903;
            } else if (progress <= 8656) {
                shift = progress + 14940 - 8656;
            }
            ProgressBar progressBar = findViewById(R.id.setupProgress);
            // Integer division truncates before Math.round. Example: table 8 at 20373 gives shift
            // 7470, and 747000 / 14940 = 50; table 7 at 0 gives shift 6284, and 628400 / 14940 =
            // 42.
            progress = Math.round(shift * 100 / 14940);
            progressBar.setProgress(progress > 100 ? 100 : progress);

            return true;
        }

        return false;
    }

    // END of observer methods



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layers);
        setTitle(R.string.quick_filter_map);


        // Registered before loading starts so early progress reaches the bar. onPause clears it
        // again and onResume sets it back.
        DataLoader.getInstance().setLoadProgressListener(this);

        // Tapping the outer container or the back view closes the screen.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        boolean faultsLoading = true, plateBoundariesLoading = true;

        // Counting rows needs only the _ID column, and each cursor is closed right after its count
        // is read.
        Cursor cursor = DatabaseHelper.query("_ID", "faults", "1=1", "", 0);
        Integer faultCount = cursor.getCount();
        cursor.close();
        // Faults count as loaded once the table holds the built-in file's rows. Otherwise the
        // loading hint and progress bar stay visible.
        if (faultCount >= ResourceUtils.countRecords(this, R.raw.faultscombined, "\n"))
            faultsLoading = false;

        cursor = DatabaseHelper.query("_ID", "pboundaries", "1=1", "", 0);
        Integer plateCount = cursor.getCount();
        cursor.close();
        // Plate boundaries likewise.
        if (plateCount >= ResourceUtils.countRecords(this, R.raw.plates_pb2002, "\n"))
            plateBoundariesLoading = false;

        // Loading starts whether or not the tables are already full; the checks above only decide
        // what the screen shows.
        DataLoader.getInstance().startLoading();

        if (faultsLoading || plateBoundariesLoading) {
            findViewById(R.id.faultLoadingHint).setVisibility(View.VISIBLE);

            ProgressBar progressBar = findViewById(R.id.setupProgress);
            // The bar starts from the rows already present. Example: 7000 fault rows plus 470
            // boundary rows give 7470 * 100 / 14940 = 50.
            int progress = Math.round((faultCount + plateCount) * 100 / 14940);
            progressBar.setProgress(progress > 100 ? 100 : progress);
        } else {
            // When both tables are complete, the bar is removed from the layout instead of being
            // shown at 100.
            findViewById(R.id.setupProgress).setVisibility(View.GONE);
        }

        int mapType = MyApplication.getInt("mapType");
        int showOnMap = MyApplication.getInt("showOnMap");
        int minLevel = MyApplication.getInt("minLevel");


        boolean showPlates = MyApplication.getBoolean("showPlates");
        boolean showArrows = MyApplication.getBoolean("showArrows");
        // showFaults and showSmallerFaults pass an explicit false default, while the other keys
        // use the one-argument getters.
        boolean showFaults = MyApplication.getBoolean("showFaults", false);
        boolean showSmallerFaults = MyApplication.getBoolean("showSmallerFaults", false);
        boolean showQuakesByAge = MyApplication.getBoolean("showQuakesByAge");
        int ageColorScale = MyApplication.getInt("ageColorScale");

        // The arrow options appear only while plates are shown, and onRadioButtonClicked toggles
        // the same view whenever the plates choice changes.
        if (!showPlates)
            findViewById(R.id.arrowPart).setVisibility(View.GONE);
        else
            findViewById(R.id.arrowPart).setVisibility(View.VISIBLE);

        updateAgeScaleLegend(showQuakesByAge, ageColorScale);

        RadioGroup group = findViewById(R.id.radioGroup_showOnMap);
        // showOnMap 0 selects both, 1 selects earthquakes, and any other value selects volcanoes.
        group.check(showOnMap == 0 ? R.id.showBoth : (showOnMap == 1 ? R.id.showEarthquakes : R.id.showVolcanoes));

        group = findViewById(R.id.radioGroup_mapType);
        // mapType 3 selects terrain and every other value selects satellite, matching the 3 and 2
        // that onRadioButtonClicked writes.
        group.check(mapType == 3 ? R.id.mapType_terrain : R.id.mapType_satellite);

        group = findViewById(R.id.radioGroup_sortByDepth);
        // This group is the inverse of showQuakesByAge: with age colouring on, the no button is
        // checked.
        group.check(showQuakesByAge ? R.id.sortByDepth_no : R.id.sortByDepth_yes);

        group = findViewById(R.id.radioGroup_plates);
        group.check(showPlates ? R.id.showPlates_yes : R.id.showPlates_no);

        group = findViewById(R.id.radioGroup_arrows);
        group.check(showArrows ? R.id.showArrows_yes : R.id.showArrows_no);

        group = findViewById(R.id.radioGroup_faults);
        group.check(showFaults ? R.id.showFaults_yes : R.id.showFaults_no);

        // The fault sub-options are only hidden here; when showFaults is true they keep the
        // layout's own visibility.
        if (!showFaults)
            findViewById(R.id.radioGroup_largestFaultsCont).setVisibility(View.GONE);
        
        group = findViewById(R.id.radioGroup_smallerFaults);
        group.check(showSmallerFaults ? R.id.showSmallerFaults_yes : R.id.showSmallerFaults_no);

        // onclick for status buttons
        View.OnClickListener statusBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any button other than 1 to 4, which leaves button_status0, maps to level 0. The
                // level is stored first, and then the buttons are repainted.
                int id = v.getId();
                int level = 0;

                if (id == R.id.button_status1)
                    level = 1;
                else if (id == R.id.button_status2)
                    level = 2;
                else if (id == R.id.button_status3)
                    level = 3;
                else if (id == R.id.button_status4)
                    level = 4;

                MyApplication.putInt("minLevel", level);
                setStatusButtons(level);
            }
        };

        // Status buttons
        setStatusButtons(minLevel);
        findViewById(R.id.button_status0).setOnClickListener(statusBtnClick);
        findViewById(R.id.button_status1).setOnClickListener(statusBtnClick);
        findViewById(R.id.button_status2).setOnClickListener(statusBtnClick);
        findViewById(R.id.button_status3).setOnClickListener(statusBtnClick);
        findViewById(R.id.button_status4).setOnClickListener(statusBtnClick);

        // Quickfilter
        int mapQuickfilter = MyApplication.getInt("mapQuickfilter");
        
        TextView filter_all = findViewById(R.id.list_filter_all);
        TextView filter_m3 = findViewById(R.id.list_filter_m3);
        TextView filter_m4 = findViewById(R.id.list_filter_m4);
        TextView filter_m5 = findViewById(R.id.list_filter_m5);
        TextView filter_m6 = findViewById(R.id.list_filter_m6);

        // Stored values 3 to 6 highlight the matching label; 0 or any other value falls back to
        // filter_all.
        TextView selectedFiltr = filter_all;
        if (mapQuickfilter == 3)
            selectedFiltr = filter_m3;
        else if (mapQuickfilter == 4)
            selectedFiltr = filter_m4;
        else if (mapQuickfilter == 5)
            selectedFiltr = filter_m5;
        else if (mapQuickfilter == 6)
            selectedFiltr = filter_m6;

        selectedFiltr.setTypeface(null, Typeface.BOLD);
        selectedFiltr.setTextColor(getResources().getColor(R.color.orange));

        View.OnClickListener filtr_onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the value captured when the screen opened, and because every view
                // this listener is attached to is one of the five labels, it is always overwritten
                // below.
                int filtr = mapQuickfilter;

                // set selected style
                TextView textView = (TextView) v;
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextColor(getResources().getColor(R.color.orange));

                // turn off others
                int[] ids = {R.id.list_filter_all, R.id.list_filter_m3, R.id.list_filter_m4,
                        R.id.list_filter_m5, R.id.list_filter_m6};
                // Resets every label except the tapped one to normal weight and the contrast
                // colour, so only one label stays bold and orange.
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != v.getId()) {
                        ((TextView) findViewById(ids[i])).setTypeface(null, Typeface.NORMAL);
                        ((TextView) findViewById(ids[i])).setTextColor(getResources().getColor(R.color.contrast));
                    }
                }

                // set settings
                if (v.getId() == R.id.list_filter_all)
                    filtr = 0;
                else if (v.getId() == R.id.list_filter_m3)
                    filtr = 3;
                else if (v.getId() == R.id.list_filter_m4)
                    filtr = 4;
                else if (v.getId() == R.id.list_filter_m5)
                    filtr = 5;
                else if (v.getId() == R.id.list_filter_m6)
                    filtr = 6;
                // Compares against the live preference rather than the captured value, so tapping
                // the filter that is already selected writes nothing.
                if (MyApplication.getInt("mapQuickfilter") == filtr) return;
                MyApplication.putInt("mapQuickfilter", filtr);
            }
        };
        filter_all.setOnClickListener(filtr_onClick);
        filter_m3.setOnClickListener(filtr_onClick);
        filter_m4.setOnClickListener(filtr_onClick);
        filter_m5.setOnClickListener(filtr_onClick);
        filter_m6.setOnClickListener(filtr_onClick);


        findViewById(R.id.allMapSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling finish after startActivity takes this screen off the back stack, so
                // leaving the settings screen does not return here.
                Intent i = new Intent(ActivityMapLayers.this, ActivityMapSettings.class);
                startActivity(i);
                finish();
            }
        });

        // Premium users never see the upgrade prompt next to the age colours; for everyone else it
        // opens ActivityIAP.
        if (MyApplication.isPremium()) {
            findViewById(R.id.addSettingsAgeColor).setVisibility(View.GONE);
        } else {
            findViewById(R.id.addSettingsAgeColor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), ActivityIAP.class);
                    startActivity(i);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Together with onPause, this keeps the listener registered only while the activity is
        // resumed. The registration in onCreate covers the loading started before the first
        // onResume.
        DataLoader.getInstance().setLoadProgressListener(this);
    }

    @Override
    protected void onPause() {
        DataLoader.getInstance().setLoadProgressListener(null);
        super.onPause();
    }
    
    // END of android methods


    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            // Each case writes only when its button ends up checked, so an uncheck event changes
            // no preference.
            case R.id.mapType_terrain:
                if (checked)
                    MyApplication.putInt("mapType", 3);
                break;
            case R.id.mapType_satellite:
                if (checked)
                    MyApplication.putInt("mapType", 2);
                break;

            case R.id.showBoth:
                if (checked)
                    MyApplication.putInt("showOnMap", 0);
                break;
            case R.id.showEarthquakes:
                if (checked)
                    MyApplication.putInt("showOnMap", 1);
                break;
            case R.id.showVolcanoes:
                if (checked)
                    MyApplication.putInt("showOnMap", 2);
                break;

            case R.id.sortByDepth_yes:
                if (checked) {
                    MyApplication.putBoolean("showQuakesByAge", false);

                    // updateAgeScaleLegend ignores the scale argument when visible is false.
                    updateAgeScaleLegend(false, 0);
                }
                break;
            case R.id.sortByDepth_no:
                if (checked) {
                    MyApplication.putBoolean("showQuakesByAge", true);
                    // Turning age colouring on shows the stored ageColorScale.
                    updateAgeScaleLegend(true, MyApplication.getInt("ageColorScale"));
                }
                break;
            // The age scale ids map to 0 through 3, the same numbering updateAgeScaleLegend uses
            // to pick its radio button and labels.
            case R.id.ageScale_Auto:
                if (checked) {
                    MyApplication.putInt("ageColorScale", 0);
                    updateAgeScaleLegend(true, 0);
                }
                break;
            case R.id.ageScale_1d2d:
                if (checked) {
                    MyApplication.putInt("ageColorScale", 1);
                    updateAgeScaleLegend(true, 1);
                }
                break;
            case R.id.ageScale_1h6h:
                if (checked) {
                    MyApplication.putInt("ageColorScale", 2);
                    updateAgeScaleLegend(true, 2);
                }
                break;
            case R.id.ageScale_1h24h:
                if (checked) {
                    MyApplication.putInt("ageColorScale", 3);
                    updateAgeScaleLegend(true, 3);
                }
                break;

            case R.id.showPlates_yes:
                if (checked) {
                    MyApplication.putBoolean("showPlates", true);
                    findViewById(R.id.arrowPart).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.showPlates_no:
                if (checked) {
                    MyApplication.putBoolean("showPlates", false);
                    findViewById(R.id.arrowPart).setVisibility(View.GONE);
                }
                break;

            case R.id.showArrows_yes:
                if (checked) {
                    MyApplication.putBoolean("showArrows", true);
                }
                break;
            case R.id.showArrows_no:
                if (checked) {
                    MyApplication.putBoolean("showArrows", false);
                }
                break;

            case R.id.showFaults_yes:
                if (checked) {
                    MyApplication.putBoolean("showFaults", true);
                    findViewById(R.id.radioGroup_largestFaultsCont).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.showFaults_no:
                if (checked) {
                    MyApplication.putBoolean("showFaults", false);
                    findViewById(R.id.radioGroup_largestFaultsCont).setVisibility(View.GONE);
                }
                break;


            case R.id.showSmallerFaults_yes:
                if (checked) {
                    // A non-premium user cannot turn this on: the premium dialog is shown, the
                    // radio state is forced back to no, and showSmallerFaults keeps its stored
                    // value.
                    if (MyApplication.isPremium())
                        MyApplication.putBoolean("showSmallerFaults", true);
                    else {
                        // show IAP dialog
                        MyApplication.showPremiumRequired(ActivityMapLayers.this, 1);

                        // enable no option
                        ((RadioButton) findViewById(R.id.showSmallerFaults_no)).setChecked(true);

                        ((RadioButton) findViewById(R.id.showSmallerFaults_yes)).setChecked(false);
                    }
                }
                break;
            case R.id.showSmallerFaults_no:
                if (checked)
                    MyApplication.putBoolean("showSmallerFaults", false);
                break;

            case R.id.showScale_yes:
                if (checked) {
                    MyApplication.putBoolean("showScale", true);
                }
                break;
            case R.id.showScale_no:
                if (checked) {
                    MyApplication.putBoolean("showScale", false);
                }
                break;
        }
    }
}
