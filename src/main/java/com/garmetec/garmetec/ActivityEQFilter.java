/*
 * Settings screen for the quake list filters and display options. Each onResume reads the stored
 * preferences, sets the radio groups, spinners and three seek bars to match, and attaches their
 * listeners. After that, a change to a control writes its preference back: radio clicks go to
 * onRadioButtonClicked, spinner picks go to onItemSelected, and slider releases go to each seek
 * bar's onStopTrackingTouch. The radio and spinner callbacks check the initializing flag, so
 * callbacks fired while state is being restored store nothing. Premium-only choices are checked
 * with MyApplication.hasPremiumAccess at the moment they change, and are rolled back with an
 * upgrade dialog when access is missing. Distances are stored in km and shown in km or miles.
 */
package com.garmetec.garmetec;

import app.location.AppConstants;
import app.location.CountryPickListener;
import app.location.CountryPickerDialog;
import app.location.LocationHelper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.render.MagnitudeRenderer;

/**
 * The activity is itself the OnItemSelectedListener, so the continent spinner and the three state
 * spinners share one callback, which tells them apart by the parent view id.
 */
public class ActivityEQFilter extends LocationPermissionActivity
		implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Set again by every onResume and stays true until it has applied the stored state. While it
	 * is true, the radio and spinner handlers return without writing prefs.
	 */
	private boolean initializing = true;

	/**
	 * Read once, when the activity is constructed, from the sortByReports pref. This is not the
	 * sortByReportsUpdate pref that the reports radios write. updateSortByReportsState and the
	 * reports_yes case use it to let a user without premium keep the option when it was already
	 * on.
	 */
	private final boolean sortByReports = MyApplication.getBoolPref("sortByReports", false);
	/**
	 * Field initializers run at construction, so a units change made while this activity exists
	 * shows only after it is recreated. distanceUnit, minDistance and maxDistance all follow this
	 * flag.
	 */
	final boolean imperialUnits = MyApplication.isPrefEnabled("unitsMiles");
	final String distanceUnit = imperialUnits ? "mi" : "km";
	/**
	 * These are the limits of the distance slider and of the typed-distance dialog, in the display
	 * unit: 20 to 2000 mi, or 25 to 3000 km. Values in miles are converted with 1.609344 before
	 * they are stored in km.
	 */
	final int minDistance = imperialUnits ? 20 : 25;
	final int maxDistance = imperialUnits ? 2000 : 3000;
	
	
	/**
	 * The picker opens only when isStateSafe allows it and no fragment tagged COUNTRY_PICKER is
	 * attached yet. A second tap while a picker is open therefore does nothing.
	 */
	private boolean canOpenCountryPicker() {
		if (!isStateSafe()) return false;
		return getFragmentManager().findFragmentByTag("COUNTRY_PICKER") == null;
	}

	/**
	 * Any depth above none needs premium. Without access, this shows the upgrade dialog, checks
	 * the none radio and stores 0, so maxDepth ends as 0 whichever depth was tapped. With access,
	 * the depth in km is stored unchanged.
	 */
	private void applyMaxDepth(int depth) {
		if (!MyApplication.hasPremiumAccess()) {
			MyApplication.showUpgradeDialog(this, 1);
			((RadioButton)rootView.findViewById(R.id.radio_filter_depth_none)).setChecked(true);
			MyApplication.putIntPref("maxDepth", 0);
		} else {
			MyApplication.putIntPref("maxDepth", depth);
		}
	}
	
	/**
	 * Opens the store page for pkg through the market: scheme as a new task. When no installed app
	 * handles that URI, ActivityNotFoundException is caught and the same listing opens as a web
	 * URL instead.
	 */
	private void openStoreListing(String pkg, View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + pkg));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}
	
	/**
	 * The View parameter lets onCreate pass this as a click listener method reference.
	 */
	private void showUpgradePrompt(View v) {
		MyApplication.showUpgradeDialog(this, 1);
	}
	
	/**
	 * Called through rootView.post at the end of onResume. The flag therefore drops only after the
	 * messages already queued on the UI thread have run, such as selection callbacks the spinners
	 * post after setSelection.
	 */
	private void endInitializing() {
		initializing = false;
	}

	/**
	 * Only 0, 10, 20, 40, 60, 100, 150 and 200 have radio buttons. Any other stored depth, for
	 * example 30, checks none.
	 */
	private void checkDepthOption(int depth) {
		RadioGroup rg2 = rootView.findViewById(R.id.radio_group_max_depth);
		if (depth == 0) rg2.check(R.id.radio_filter_depth_none);
		else if (depth == 10) rg2.check(R.id.radio_filter_depth10km);
		else if (depth == 20) rg2.check(R.id.radio_filter_depth20km);
		else if (depth == 40) rg2.check(R.id.radio_filter_depth40km);
		else if (depth == 60) rg2.check(R.id.radio_filter_depth60km);
		else if (depth == 100) rg2.check(R.id.radio_filter_depth100km);
		else if (depth == 150) rg2.check(R.id.radio_filter_depth150km);
		else if (depth == 200) rg2.check(R.id.radio_filter_depth200km);
		else rg2.check(R.id.radio_filter_depth_none);
	}
	
	/**
	 * Builds the label from the stored pref, not from the slider position. In miles, a stored 1609
	 * km becomes round(1609 / 1.609344) = 1000 mi.
	 */
	private void updateDistanceLabel() {
		// the preference is stored in km
		int maxDist = MyApplication.getIntPrefOrZero("maxDistance");
		TextView tv = rootView.findViewById(R.id.text_maxDistanceLabel);
		String unit = "km";
		if (imperialUnits) {
			unit = "mi";
			maxDist = (int)Math.round(maxDist / 1.609344);
		}
		// Below the slider minimum (0 when unset) the label shows minDistance, as the slider does.
		tv.setText(Math.max(maxDist, minDistance) + " " + unit);
	}
	
	/**
	 * Shows the region controls for a filterMode. Modes 2 and 3 show the country row, plus the
	 * state spinner when the country is US, CA or AU. Mode 0 hides every region control. Any other
	 * mode, such as 1, shows only the continent spinner. filterByCountry is the stored country
	 * code, or an empty string when the country is cleared.
	 */
	private void updateRegionSpinners(int filterMode, String filterByCountry) {
		View maskUS = rootView.findViewById(R.id.spinnerUSPropertyState);
		View maskCA = rootView.findViewById(R.id.spinnerCAPropertyState);
		View maskAU = rootView.findViewById(R.id.spinnerAUPropertyState);
		View maskGL = rootView.findViewById(R.id.spinnerContinentFilter);

		// Modes 2 and 3 differ only in whether a state index is stored (see onItemSelected), so
		// both take this branch.
		if (filterMode == 2 || filterMode == 3) {
			rootView.findViewById(R.id.filterbyCountry).setVisibility(View.VISIBLE);
			ImageView iv = rootView.findViewById(R.id.sel_country_flag);
			// Computed before the empty check. For an empty code it is replaced below by the
			// placeholder string, and the flag is hidden.
			String filterByCountryEx = ParseUtils.getCountryName(filterByCountry);
			if (ParseUtils.isNullOrEmpty(filterByCountry)) {
				filterByCountryEx = getString(R.string.daysfilterbycountry);
				iv.setVisibility(View.INVISIBLE);
			} else {
				iv.setImageDrawable(ParseUtils.getFlagDrawable(filterByCountry, this));
				iv.setVisibility(View.VISIBLE);
			}
			maskGL.setVisibility(View.GONE);
			// Each country test runs on its own, so at most one state spinner is visible. Example:
			// US with filterByStateUS 5 shows the US spinner, and the row reads the country name,
			// then ": ", then entry 5 of US_filter_state.
			if (filterByCountry.equals("US")) {
				maskUS.setVisibility(View.VISIBLE);
				// onItemSelected stores position 0 of a state spinner as mode 2, so only a
				// positive index adds a state name to the row.
				if (MyApplication.getIntPrefOrZero("filterByStateUS") > 0) {
					filterByCountryEx += ": "
							+ getResources().getStringArray(R.array.US_filter_state)[MyApplication
									.getIntPrefOrZero("filterByStateUS")];
				}
			} else {
				maskUS.setVisibility(View.GONE);
			}
			if (filterByCountry.equals("CA")) {
				maskCA.setVisibility(View.VISIBLE);
				if (MyApplication.getIntPrefOrZero("filterByStateCA") > 0) {
					filterByCountryEx += ": "
							+ getResources().getStringArray(R.array.CA_filter_state)[MyApplication
									.getIntPrefOrZero("filterByStateCA")];
				}
			} else {
				maskCA.setVisibility(View.GONE);
			}
			if (filterByCountry.equals("AU")) {
				maskAU.setVisibility(View.VISIBLE);
				if (MyApplication.getIntPrefOrZero("filterByStateAU") > 0) {
					filterByCountryEx += ": "
							+ getResources().getStringArray(R.array.AU_filter_state)[MyApplication
									.getIntPrefOrZero("filterByStateAU")];
				}
			} else {
				maskAU.setVisibility(View.GONE);
			}
			TextView tv = rootView.findViewById(R.id.filterbyCountryText);
			tv.setText(filterByCountryEx);
		} else {
			// Mode 0 hides the country row and all four spinners.
			if (filterMode == 0) {
				rootView.findViewById(R.id.filterbyCountry).setVisibility(View.GONE);
				maskUS.setVisibility(View.GONE);
				maskCA.setVisibility(View.GONE);
				maskAU.setVisibility(View.GONE);
				maskGL.setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.filterbyCountry).setVisibility(View.GONE);
				maskGL.setVisibility(View.VISIBLE);
				maskUS.setVisibility(View.GONE);
				maskCA.setVisibility(View.GONE);
				maskAU.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adjusts the two minimum-magnitude sliders after the time range changes to maxAge seconds.
	 * Above a week, any minimum under 6 moves its slider to 6, but the prefs are not written. Up
	 * to a day, each slider whose auto-set flag is on gets back the value saved under its _short
	 * key. Between a day and a week, without premium, each minimum under 3 is raised to 3 and
	 * stored, and its auto-set flag is set.
	 */
	private void applyMinMagnitudeDefaults(int maxAge) {
		SeekBar minMagLSb = rootView.findViewById(R.id.minmagl_sb);
		SeekBar minMagWSb = rootView.findViewById(R.id.minmagw_sb);
		double minMagGlobal = MyApplication.getDoublePref("defaultMinMagWorld");
		double minMagNearby = MyApplication.getDoublePref("minMagLoc");
		// Example: 7200 and 86400 count as hours, and 172800 and 604800 take the days branch. Only
		// values above 604800 reach the first branch.
		boolean longTimeRange = (maxAge > 604800);
		boolean days = (maxAge > 86400);
		boolean hours = (maxAge <= 86400);
		if (longTimeRange) {
			if (minMagGlobal < 6) {
				minMagWSb.setProgress(ParseUtils.magToProgress(6, 0));
			}
			if (minMagNearby < 6) {
				minMagLSb.setProgress(ParseUtils.magToProgress(6, 0));
			}
		} else if (hours) {
			// The days branch sets this flag when it raises the world minimum to 3. Here the value
			// saved by the slider for short ranges is restored. Without premium it is first raised
			// to the free minimum, and it is always clamped to 0..7 before it is stored and shown.
			if (MyApplication.getBoolPref("minmagWAutoSet", false)) {
				minMagGlobal = MyApplication.getDoublePrefClamped("defaultMinMagWorld_short",
						minMagGlobal);
				if (!MyApplication.hasPremiumAccess()) minMagGlobal = Math.max(
						minMagGlobal, AppConstants.MIN_MAG_WORLD_FREE);
				minMagGlobal = Math.max(0, Math.min(7, minMagGlobal));
				MyApplication.putDoublePref("defaultMinMagWorld", minMagGlobal);
				minMagWSb.setProgress(ParseUtils.magToProgress(minMagGlobal, 0));
			}
			// Same restore for the nearby slider, using its own _short key, flag and free minimum.
			if (MyApplication.getBoolPref("minmagLAutoSet", false)) {
				minMagNearby = MyApplication.getDoublePrefClamped("defaultMinMagLocal_short",
						minMagNearby);
				if (!MyApplication.hasPremiumAccess()) minMagNearby = Math.max(
						minMagNearby, AppConstants.MIN_MAG_LOCAL_FREE);
				minMagNearby = Math.max(0, Math.min(7, minMagNearby));
				MyApplication.putDoublePref("minMagLoc", minMagNearby);
				minMagLSb.setProgress(ParseUtils.magToProgress(minMagNearby, 0));
			}
		} else if (days) {
			// With premium, a range of days changes nothing. Without premium, a world minimum of
			// 2.5 is stored as 3, its slider moves to 3 and minmagWAutoSet turns true, so a later
			// switch back to a day restores the short-range value.
			if (!MyApplication.hasPremiumAccess()) {
				boolean somethingChanged = false;
				if (minMagGlobal < 3) {
					MyApplication.putDoublePref("defaultMinMagWorld", 3);
					minMagWSb.setProgress(ParseUtils.magToProgress(3, 0));
					MyApplication.putBoolPref("minmagWAutoSet", true);
					somethingChanged = true;
				}
				if (minMagNearby < 3) {
					MyApplication.putDoublePref("minMagLoc", 3);
					minMagLSb.setProgress(ParseUtils.magToProgress(3, 0));
					MyApplication.putBoolPref("minmagLAutoSet", true);
					somethingChanged = true;
				}
				// One toast is shown even when both sliders were raised.
				if (somethingChanged) {
					String msg = getString(R.string.msg_autominag);
					MyApplication.showToast(msg, 5);
				}
			}
		}
	}
	
	/**
	 * Without premium, the magnitude-type option is forced to no and dimmed to 70% opacity, which
	 * also undoes a yes tap. With premium, the group is fully opaque and loses its background and
	 * padding.
	 */
	public void updateMagTypeState() {
		RadioGroup rg = rootView.findViewById(R.id.showMagTypeOption);
		View magTypeFilterGroup = findViewById(R.id.showMagTypeOption_group);
		if (!MyApplication.hasPremiumAccess()) {
			rg.check(R.id.radio_showMagType_no);
			magTypeFilterGroup.setAlpha(0.7f);
		} else {
			magTypeFilterGroup.setAlpha(1.0f);
			magTypeFilterGroup.setBackground(null);
			magTypeFilterGroup.setPadding(0,0,0,0);
		}
	}
	
	/**
	 * Works like updateMagTypeState, except that a user without premium keeps a yes that was
	 * already on. The radio is forced to no only when the sortByReports field is false.
	 */
	public void updateSortByReportsState() {
		RadioGroup rg = rootView.findViewById(R.id.sortByReportsOption);
		View group = findViewById(R.id.sortByReportsOption_group);
		if (!MyApplication.hasPremiumAccess()) {
			if (!sortByReports) {
				rg.check(R.id.reports_no);
			}
			group.setAlpha(0.7f);
		} else {
			group.setAlpha(1.0f);
			group.setBackground(null);
			group.setPadding(0,0,0,0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate builds the layout once. The control values are filled in by onResume, which
		// follows this and also runs on every return to the screen.
		super.onCreate(savedInstanceState);
		// Asks for location permission at creation when LocationHelper says so. The nearby and
		// always-felt options check the permission again when chosen.
		if (LocationHelper.shouldAskPermission()) {
			requestLocationPermission();
		}
		setTitle(R.string.eqfilter);

		setContentView(R.layout.activity_eqfilter);
		setPanelContent(R.layout.eqfilter_header);
		
		// Full versions show the box for the separate all-quakes app. The promo and the download
		// button appear only when that package is not installed.
		if (MyApplication.isFullVersion()) {
			rootView.findViewById(R.id.filter_all_quakes_box).setVisibility(View.VISIBLE);
			if (!MyApplication.isPackageInstalled(getApplicationContext(), "com.garmetec.allquakes")) {
				rootView.findViewById(R.id.button_all_quakes_promo).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.button_all_quakes_dl).setOnClickListener(
						v -> openStoreListing("com.garmetec.allquakes", v)
				);
			}
		}
		
		setupPanel();
		
		updateSortByReportsState();
		// Without premium, tapping the sort-by-reports group opens the upgrade dialog.
		if (!MyApplication.hasPremiumAccess()) {
			View group = rootView.findViewById(R.id.sortByReportsOption_group);
			group.setOnClickListener(this::showUpgradePrompt);
		}
		
		// The close button finishes the activity.
		rootView.findViewById(R.id.button_close_eqfilter).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}
		);
	}

	@Override
	public void onDestroy() {
		MyApplication.showDefaultToast();
		
		MyApplication.getIntPrefOrZero("filterMode");
		MyApplication.getStringPref("filterByCountry");
		
		super.onDestroy();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// Clears the app-wide last sync time each time this screen leaves the foreground.
		MyApplication.lastSyncTime = 0;
	}

	/**
	 * Handles radio button clicks, keyed by view id. It returns at once while initializing is
	 * true, and each case acts only when its button is checked. Most cases store one pref. Some
	 * also refresh MagnitudeRenderer, reschedule background updates, ask for location permission
	 * or enforce premium limits, and these may check a different button and store the value that
	 * matches it.
	 */
	public void onRadioButtonClicked(View view) {
		if (initializing) return;
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {

			// Each interval stores its value and reschedules the same background task with it.
			// Manual stores and schedules 0.
			case R.id.radio_updatedata_15:
				if (checked) {
					MyApplication.putIntPref("backgroundUpdateIntv", 15);
					MyApplication.scheduleTaskWithUid(9, 15);
				}
				break;
			case R.id.radio_updatedata_30:
				if (checked) {
					MyApplication.putIntPref("backgroundUpdateIntv", 30);
					MyApplication.scheduleTaskWithUid(9, 30);
				}
				break;
			case R.id.radio_updatedata_manual:
				if (checked) {
					MyApplication.putIntPref("backgroundUpdateIntv", 0);
					MyApplication.scheduleTaskWithUid(9, 0);
				}
				break;
			case R.id.radio_updatedata_90:
				if (checked) {
					MyApplication.putIntPref("backgroundUpdateIntv", 90);
					MyApplication.scheduleTaskWithUid(9, 90);
				}
				break;

			// Turning nearby quakes off also hides the local indicator box.
			case R.id.radio_showLocalEQ_no:
				if (checked) {
					MyApplication.putBoolPref("showLocalQuakes", false);
					rootView.findViewById(R.id.localEQindicator_box).setVisibility(View.GONE);
				}
				break;
			// Nearby quakes need both the permission and an enabled location provider. If either
			// is missing, the permission flow starts, the radios flip back to no,
			// permissionRequestCount resets to 0 and false is stored, so this tap never stores yes
			// without location.
			case R.id.radio_showLocalEQ_yes:
				if (checked) {
					if (LocationHelper.hasLocationPermission() && areLocationProvidersEnabled()) {
						checkLocationServices();
						MyApplication.putBoolPref("showLocalQuakes", true);
						rootView.findViewById(R.id.localEQindicator_box).setVisibility(View.VISIBLE);
					} else {
						handleLocationPermission(false,
								getString(R.string.api_permission_nearby_quakes),
								getString(R.string.api_permission_cannot_sort_nearby_quakes));
						((RadioButton)findViewById(R.id.radio_showLocalEQ_yes)).setChecked(false);
						((RadioButton)findViewById(R.id.radio_showLocalEQ_no)).setChecked(true);
						LocationHelper.permissionRequestCount = 0;
						MyApplication.putBoolPref("showLocalQuakes", false);
						rootView.findViewById(R.id.localEQindicator_box).setVisibility(View.GONE);
					}
				}
				break;

			// The volcano, main-list and tsunami pairs each store one boolean and have no other
			// effect.
			case R.id.radio_showVolcanicEQ_no:
				if (checked) {
					MyApplication.putBoolPref("showVolcanicQuakes", false);
				}
				break;
			case R.id.radio_showVolcanicEQ_yes:
				if (checked) {
					MyApplication.putBoolPref("showVolcanicQuakes", true);
				}
				break;

			case R.id.radio_showVolcanoIndicators_no:
				if (checked) {
					MyApplication.putBoolPref("showNearbyVolcanoes", false);
				}
				break;
			case R.id.radio_showVolcanoIndicators_yes:
				if (checked) {
					MyApplication.putBoolPref("showNearbyVolcanoes", true);
				}
				break;

			case R.id.radio_useMainList_show:
				if (checked) {
					MyApplication.putBoolPref("useMainList", false);
				}
				break;
			case R.id.radio_useMainList_volcanoes:
				if (checked) {
					MyApplication.putBoolPref("useMainList", true);
				}
				break;

			case R.id.showTsunamis_no:
				if (checked) {
					MyApplication.putBoolPref("showTsunamisInEQList", false);
				}
				break;
			case R.id.showTsunamis_yes:
				if (checked) {
					MyApplication.putBoolPref("showTsunamisInEQList", true);
				}
				break;

			// The color and label options store their pref and then refresh MagnitudeRenderer with
			// this context, so later renders use the new setting.
			case R.id.useColorGradient_no:
				if (checked) {
					MyApplication.putBoolPref("useColorGradient", false);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;
			case R.id.useColorGradient_yes:
				if (checked) {
					MyApplication.putBoolPref("useColorGradient", true);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;

			case R.id.noColorQuakeNames_yes:
				if (checked) {
					MyApplication.putBoolPref("noColorQuakeNames", true);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;
			case R.id.noColorQuakeNames_no:
				if (checked) {
					MyApplication.putBoolPref("noColorQuakeNames", false);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;

			// None is stored directly. Every other depth goes through applyMaxDepth, which can
			// turn it back into none.
			case R.id.radio_filter_depth_none:
				if (checked) {
					MyApplication.putIntPref("maxDepth", 0);
				}
				break;
			case R.id.radio_filter_depth10km:
				if (checked) {
					applyMaxDepth(10);
				}
				break;
			case R.id.radio_filter_depth20km:
				if (checked) {
					applyMaxDepth(20);
				}
				break;
			case R.id.radio_filter_depth40km:
				if (checked) {
					applyMaxDepth(40);
				}
				break;
			case R.id.radio_filter_depth60km:
				if (checked) {
					applyMaxDepth(60);
				}
				break;
			case R.id.radio_filter_depth100km:
				if (checked) {
					applyMaxDepth(100);
				}
				break;
			case R.id.radio_filter_depth150km:
				if (checked) {
					applyMaxDepth(150);
				}
				break;
			case R.id.radio_filter_depth200km:
				if (checked) {
					applyMaxDepth(200);
				}
				break;

			// Decides whether the depth value acts as a maximum (true) or a minimum (false).
			case R.id.radio_filter_depth_to:
				if (checked) {
					MyApplication.putBoolPref("depthAsMax", true);
				}
				break;
			case R.id.radio_filter_depth_from:
				if (checked) {
					MyApplication.putBoolPref("depthAsMax", false);
				}
				break;

			// Off clears the stored country and stores mode 0, then hides all region controls.
			case R.id.radio_countryfilter_off:
				if (checked) {
					MyApplication.putStringPref("filterByCountry", "");
					MyApplication.putIntPref("filterMode", 0);
					updateRegionSpinners(0, "");
				}
				break;

			// Clears the country and stores mode 1, which updateRegionSpinners draws as the
			// continent spinner.
			case R.id.radio_countryfilter_airport:
				if (checked) {
					MyApplication.putStringPref("filterByCountry", "");
					MyApplication.putIntPref("filterMode", 1);
					updateRegionSpinners(1, "");
				}
				break;

			// If the picker cannot be opened, the method returns and leaves prefs and region
			// controls as they were. Otherwise the dialog is shown and its listener attached.
			// filterMode becomes 2 only when a country is picked, but the country row is redrawn
			// at once with the country already stored.
			case R.id.radio_countryfilter_country:
				if (checked) {
					if (!canOpenCountryPicker()) return;
					final CountryPickerDialog dialog =
							CountryPickerDialog.newInstance(getString(R.string.daysfilterbycountry));
					dialog.show(getFragmentManager(), "COUNTRY_PICKER");
					dialog.setListener(new CountryPickListener() {
						@Override
						public void onCountryPicked(String name, String code) {
							MyApplication.putStringPref("filterByCountry", code);
							MyApplication.putIntPref("filterMode", 2);
							updateRegionSpinners(2, code);
						}

					});
					updateRegionSpinners(2, MyApplication.getStringPref("filterByCountry"));
				}
				break;

			case R.id.showMagCircles_no:
				if (checked) {
					MyApplication.putBoolPref("showMagCircles", false);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;
			case R.id.showMagCircles_yes:
				if (checked) {
					MyApplication.putBoolPref("showMagCircles", true);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;

			case R.id.useGradientFromCircles_no:
				if (checked) {
					MyApplication.putBoolPref("useGradientFromCircles", false);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;
			case R.id.useGradientFromCircles_yes:
				if (checked) {
					MyApplication.putBoolPref("useGradientFromCircles", true);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;

			case R.id.useScaledMags_no:
				if (checked) {
					MyApplication.putBoolPref("useScaledMags", false);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;
			case R.id.useScaledMags_yes:
				if (checked) {
					MyApplication.putBoolPref("useScaledMags", true);
					MagnitudeRenderer.getInstance().refresh(this);
				}
				break;

			// 0 stores the day option and 1 the night option, the same values onResume maps back.
			case R.id.eqlistdayonly:
				if (checked) {
					MyApplication.putIntPref("eqListDayNight", 0);
				}
				break;
			case R.id.eqlistnightonly:
				if (checked) {
					MyApplication.putIntPref("eqListDayNight", 1);
				}
				break;

			case R.id.condensedEQList_no:
				if (checked) {
					MyApplication.putBoolPref("condensedEQList", false);
				}
				break;
			case R.id.condensedEQList_yes:
				if (checked) {
					MyApplication.putBoolPref("condensedEQList", true);
				}
				break;

			case R.id.showDistance_no:
				if (checked) {
					MyApplication.putBoolPref("showDistance", false);
				}
				break;
			case R.id.showDistance_yes:
				if (checked) {
					MyApplication.putBoolPref("showDistance", true);
				}
				break;

			case R.id.showFlags_no:
				if (checked) {
					MyApplication.putBoolPref("showFlags", false);
				}
				break;
			case R.id.showFlags_yes:
				if (checked) {
					MyApplication.putBoolPref("showFlags", true);
				}
				break;

			case R.id.indicateWater_no:
				if (checked) {
					MyApplication.putBoolPref("indicateWater", false);
				}
				break;
			case R.id.indicateWater_yes:
				if (checked) {
					MyApplication.putBoolPref("indicateWater", true);
				}
				break;

			// Writes sortByReportsUpdate, the pref onResume restores this radio from.
			case R.id.reports_no:
				if (checked) {
					MyApplication.putBoolPref("sortByReportsUpdate", false);
				}
				break;
			// Without premium, the dialog is shown, and true is stored only when the sortByReports
			// field is already true. Otherwise updateSortByReportsState checks no again.
			case R.id.reports_yes:
				if (checked) {
					if (!MyApplication.hasPremiumAccess()) {
						MyApplication.showUpgradeDialog(this, 1);
					}
					// without premium access the option can only be kept if it was already set
					if (MyApplication.hasPremiumAccess() || sortByReports) {
						MyApplication.putBoolPref("sortByReportsUpdate", true);
					}
					updateSortByReportsState();
				}
				break;

			case R.id.radio_showMagType_no:
				if (checked) {
					MyApplication.putBoolPref("showMagType", false);
				}
				break;
			// Without premium, the pref stays as it was and updateMagTypeState checks no again.
			// With premium, true is stored and a toast confirms it.
			case R.id.radio_showMagType_yes:
				if (checked) {
					if (!MyApplication.hasPremiumAccess()) {
						MyApplication.showUpgradeDialog(this, 1);
					} else {
						MyApplication.putBoolPref("showMagType", true);
						MyApplication.showToast(getString(R.string.msg_magtypeadded), 2000);
					}
					updateMagTypeState();
				}
				break;

			// The three time formats store the AppConstants value for local, relative or
			// USGS-style times.
			case R.id.showUSGSstyleTimes_relative:
				if (checked) {
					MyApplication.putIntPref("showTimeOfQuakesInListAs",
							AppConstants.TIME_FORMAT_RELATIVE
					);
				}
				break;
			case R.id.showUSGSstyleTimes_local:
				if (checked) {
					MyApplication.putIntPref("showTimeOfQuakesInListAs",
							AppConstants.TIME_FORMAT_LOCAL
					);
				}
				break;
			case R.id.showUSGSstyleTimes_usgs:
				if (checked) {
					MyApplication.putIntPref("showTimeOfQuakesInListAs",
							AppConstants.TIME_FORMAT_USGS
					);
				}
				break;

			// Each age stores its seconds (7200 is 2 h, 86400 a day, 172800 2 days, 604800 a
			// week). It then reapplies the magnitude defaults for that range and clears
			// showingLastYear.
			case R.id.maxAge_two_hours:
				if (checked) {
					MyApplication.putIntPref("maxAge", 7200);
					applyMinMagnitudeDefaults(7200);
					MyApplication.putBoolPref("showingLastYear", false);
				}
				break;
			case R.id.maxAge_day:
				if (checked) {
					MyApplication.putIntPref("maxAge", 86400);
					applyMinMagnitudeDefaults(86400);
					MyApplication.putBoolPref("showingLastYear", false);
				}
				break;
			case R.id.maxAge_week:
				if (checked) {
					MyApplication.putIntPref("maxAge", 604800);
					applyMinMagnitudeDefaults(604800);
					MyApplication.putBoolPref("showingLastYear", false);
				}
				break;
			case R.id.maxAge_2days:
				if (checked) {
					MyApplication.putIntPref("maxAge", 172800);
					applyMinMagnitudeDefaults(172800);
					MyApplication.putBoolPref("showingLastYear", false);
				}
				break;
			// Last year only sets its flag. maxAge and the magnitude prefs stay as they were, and
			// onResume checks this radio whenever the flag is on.
			case R.id.lastYear:
				if (checked) {
					MyApplication.putBoolPref("showingLastYear", true);
				}
				break;

			// Layout values: 0 is grid, 1 is list and 2 is text.
			case R.id.layoutXXXXButton_grid:
				if (checked) {
					MyApplication.putIntPref("eqListLayout", 0);
				}
				break;
			case R.id.layoutXXXXButton_list:
				if (checked) {
					MyApplication.putIntPref("eqListLayout", 1);
				}
				break;
			case R.id.layoutXXXXButton_text:
				if (checked) {
					MyApplication.putIntPref("eqListLayout", 2);
				}
				break;

			case R.id.filterLocControl_default:
				if (checked) {
					MyApplication.putBoolPref("useProximityListFirst", false);
				}
				break;
			case R.id.filterLocControl_first:
				if (checked) {
					MyApplication.putBoolPref("useProximityListFirst", true);
				}
				break;

			case R.id.radio_showAlwaysFeltEQ_no:
				if (checked) {
					MyApplication.putBoolPref("showAlwaysFeltQuakes", false);
				}
				break;
			// Always-felt quakes need only the permission, not an enabled provider. Without it,
			// the request starts, the count resets, the radios flip to no and false is stored.
			case R.id.radio_showAlwaysFeltEQ_yes:
				if (checked) {
					if (!LocationHelper.hasLocationPermission()) {
						handleLocationPermission(false,
								getString(R.string.api_permission_nearby_quakes),
								getString(R.string.api_permission_cannot_sort_nearby_quakes));
						LocationHelper.permissionRequestCount = 0;
						((RadioButton)findViewById(R.id.radio_showAlwaysFeltEQ_yes)).setChecked(
								false);
						((RadioButton)findViewById(R.id.radio_showAlwaysFeltEQ_no)).setChecked(
								true);
						MyApplication.putBoolPref("showAlwaysFeltQuakes", false);
					} else {
						checkLocationServices();
						MyApplication.putBoolPref("showAlwaysFeltQuakes", true);
					}
				}
				break;

		}
	}
	
	
	@Override
	public final void onResume() {
		// Rebuilds every control from the stored prefs on each resume. It reads all values, checks
		// the radios, draws the color legend, sets up the three seek bars, wires the country row
		// and spinners, and finally posts endInitializing.
		super.onResume();
		// The listeners from an earlier resume are still attached to the spinners.
		initializing = true;

		double minMagGlobal = MyApplication.getDoublePref("defaultMinMagWorld");
		double minMagNearby = MyApplication.getDoublePref("minMagLoc");
		int maxAge = MyApplication.getIntPrefOrZero("maxAge");
		boolean showingLastYear = MyApplication.isPrefEnabled("showingLastYear");
		int maxDepth = MyApplication.getIntPrefOrZero("maxDepth");
		boolean useDepthAsMax = MyApplication.isPrefEnabled("depthAsMax");
		// Converted once into the display unit; for example, 3000 km becomes round(1864.1) = 1864
		// mi.
		int maxDist = MyApplication.getIntPrefOrZero("maxDistance");
		if (imperialUnits) {
			maxDist = (int)Math.round(maxDist / 1.609344);
		}
		// The radios show the effective state, not just the pref. Volcanic quakes count as on only
		// in the full version, always-felt and nearby quakes only with location permission, and
		// the mag type only with premium.
		boolean showVolcanicQuakes = MyApplication.isFullVersion()
				&& MyApplication.isPrefEnabled("showVolcanicQuakes");
		boolean useMainList = MyApplication.isPrefEnabled("useMainList");
		boolean showAlwaysFeltQuakes = MyApplication.isPrefEnabled("showAlwaysFeltQuakes")
				&& LocationHelper.hasLocationPermission();
		boolean showCircles = MyApplication.isPrefEnabled("showMagCircles");
		boolean showGradientFromCircles = MyApplication.isPrefEnabled("useGradientFromCircles");
		boolean scaledMags = MyApplication.isPrefEnabled("useScaledMags");
		boolean noColorQuakeNames = MyApplication.isPrefEnabled("noColorQuakeNames");
		boolean useColorGradient = MyApplication.isPrefEnabled("useColorGradient");
		int eqListLayout = MyApplication.getIntPrefOrZero("eqListLayout");
		boolean showDistance = MyApplication.isPrefEnabled("showDistance");
		boolean condensedEQList = MyApplication.isPrefEnabled("condensedEQList");
		boolean showLocalEQ = MyApplication.isPrefEnabled("showLocalQuakes")
				&& LocationHelper.hasLocationPermission();
		boolean showFlags = MyApplication.isPrefEnabled("showFlags");
		boolean indicateWater = MyApplication.isPrefEnabled("indicateWater");
		// This local hides the field of the same name and reads sortByReportsUpdate, the pref the
		// reports radios write.
		boolean sortByReports = MyApplication.getBoolPref(
				"sortByReportsUpdate", false
		);
		boolean showMagType = MyApplication.hasPremiumAccess()
				&& MyApplication.getBoolPref("showMagType", false);
		boolean useProximityListFirst = MyApplication.isPrefEnabled("useProximityListFirst");
		int eqListDayNight = MyApplication.getIntPrefOrZero("eqListDayNight");

		int bkgUpdateIntv = MyApplication.getIntPrefOrZero("backgroundUpdateIntv");
		int showTimeOfQuakesAs = MyApplication.getIntPrefOrZero("showTimeOfQuakesInListAs");
		boolean showTsunamis = MyApplication.isPrefEnabled("showTsunamisInEQList");
		boolean showNearbyVolcanoes = MyApplication.isPrefEnabled("showNearbyVolcanoes");
		
		final View phoneLocationIndicator = rootView.findViewById(R.id.phoneLocationIndicator);
		// The indicator shows when location is off or not permitted. Tapping it opens the system
		// location settings.
		if (!areLocationProvidersEnabled() || !LocationHelper.hasLocationPermission()) {
			phoneLocationIndicator.setVisibility(View.VISIBLE);
			phoneLocationIndicator.setOnClickListener(v -> startActivity(
					new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
			));
		} else {
			phoneLocationIndicator.setVisibility(View.GONE);
		}
		
		{
			RadioGroup rg = rootView.findViewById(R.id.radio_showAlwaysFeltEQ);
			if (showAlwaysFeltQuakes) {
				rg.check(R.id.radio_showAlwaysFeltEQ_yes);
			} else {
				rg.check(R.id.radio_showAlwaysFeltEQ_no);
			}
			rg = rootView.findViewById(R.id.showTsunamisOption);
			if (showTsunamis) {
				rg.check(R.id.showTsunamis_yes);
			} else {
				rg.check(R.id.showTsunamis_no);
			}
			rg = rootView.findViewById(R.id.showNearbyVolcanoesOption);
			if (showNearbyVolcanoes) {
				rg.check(R.id.radio_showVolcanoIndicators_yes);
			} else {
				rg.check(R.id.radio_showVolcanoIndicators_no);
			}
			rg = rootView.findViewById(R.id.useMainListOption);
			if (useMainList) {
				rg.check(R.id.radio_useMainList_volcanoes);
			} else {
				rg.check(R.id.radio_useMainList_show);
			}
			rg = rootView.findViewById(R.id.useColorGradient);
			if (useColorGradient) {
				rg.check(R.id.useColorGradient_yes);
			} else {
				rg.check(R.id.useColorGradient_no);
			}
			rg = rootView.findViewById(R.id.showMagCircles);
			if (!showCircles) {
				rg.check(R.id.showMagCircles_no);
			} else {
				rg.check(R.id.showMagCircles_yes);
			}

			rg = rootView.findViewById(R.id.noColorQuakeNames);
			if (noColorQuakeNames) {
				rg.check(R.id.noColorQuakeNames_yes);
			} else {
				rg.check(R.id.noColorQuakeNames_no);
			}
			rg = rootView.findViewById(R.id.gradientFromCirclesOption);
			if (!showGradientFromCircles) {
				rg.check(R.id.useGradientFromCircles_no);
			} else {
				rg.check(R.id.useGradientFromCircles_yes);
			}
			rg = rootView.findViewById(R.id.useScaledMags);
			if (!scaledMags) {
				rg.check(R.id.useScaledMags_no);
			} else {
				rg.check(R.id.useScaledMags_yes);
			}
			
			// The legend is cleared first because onResume runs on every return. Without clearing,
			// each resume would append six more labels.
			LinearLayout group = rootView.findViewById(R.id.showMagGradientColors);
			group.removeAllViews();
			double[] colorStepMags = new double[]{2.3, 3.0, 4.7, 5.1, 6.0, 7.5};
			for (int i = 0; i < colorStepMags.length; ++i) {
				double mag = colorStepMags[i];
				TextView magLabel = new TextView(this);
				magLabel.setText(String.valueOf(mag));
				magLabel.setSingleLine(true);
				magLabel.setIncludeFontPadding(false);
				boolean darkMode = MyApplication.isDarkMode(this);
				// The color comes from the floor of the magnitude, so 4.7 takes the color for 4
				// and 7.5 the color for 7, in the current dark or light mode.
				MagnitudeRenderer.getInstance().applyMagColor(
						this, magLabel, (int)Math.floor(mag), darkMode
				);
				LinearLayout.LayoutParams lpMag =
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT
						);
				lpMag.setMargins(
						ParseUtils.dpToPx(this, 4), 0, ParseUtils.dpToPx(this, 4), 0
				);
				magLabel.setLayoutParams(lpMag);
				group.addView(magLabel);
			}
		}

		{
			RadioGroup rg = rootView.findViewById(R.id.eqListDayNightOption);
			if (eqListDayNight == 1) {
				rg.check(R.id.eqlistnightonly);
			} else {
				rg.check(R.id.eqlistdayonly);
			}
			rg = rootView.findViewById(R.id.condensedEQListOption);
			if (condensedEQList) {
				rg.check(R.id.condensedEQList_yes);
			} else {
				rg.check(R.id.condensedEQList_no);
			}
			rg = rootView.findViewById(R.id.showDistanceOption);
			if (showDistance) {
				rg.check(R.id.showDistance_yes);
			} else {
				rg.check(R.id.showDistance_no);
			}
			rg = rootView.findViewById(R.id.showFlagsOption);
			if (!showFlags) {
				rg.check(R.id.showFlags_no);
			} else {
				rg.check(R.id.showFlags_yes);
			}
			rg = rootView.findViewById(R.id.indicateWaterOption);
			if (!indicateWater) {
				rg.check(R.id.indicateWater_no);
			} else {
				rg.check(R.id.indicateWater_yes);
			}
			rg = rootView.findViewById(R.id.sortByReportsOption);
			if (!sortByReports) {
				rg.check(R.id.reports_no);
			} else {
				rg.check(R.id.reports_yes);
			}
			rg = rootView.findViewById(R.id.showMagTypeOption);
			if (!showMagType) {
				rg.check(R.id.radio_showMagType_no);
			} else {
				rg.check(R.id.radio_showMagType_yes);
			}
			// Runs after the radio is checked, so a user without premium always ends with no
			// checked and a dimmed group.
			updateMagTypeState();
			rg = rootView.findViewById(R.id.filterLocControl);
			if (useProximityListFirst) {
				rg.check(R.id.filterLocControl_first);
			} else {
				rg.check(R.id.filterLocControl_default);
			}
			rg = rootView.findViewById(R.id.eqlistlayoutOption);
			if (eqListLayout == 1) {
				rg.check(R.id.layoutXXXXButton_list);
			} else if (eqListLayout == 0) {
				rg.check(R.id.layoutXXXXButton_grid);
			} else {
				rg.check(R.id.layoutXXXXButton_text);
			}

			// Only this branch changes the local indicator box, making it visible. The no case
			// leaves the box's visibility as it was.
			rg = rootView.findViewById(R.id.showListEntryLayoutOption);
			if (showLocalEQ) {
				rg.check(R.id.radio_showLocalEQ_yes);
				rootView.findViewById(R.id.localEQindicator_box).setVisibility(View.VISIBLE);
			} else {
				rg.check(R.id.radio_showLocalEQ_no);
			}
			rg = rootView.findViewById(R.id.showVolcanicEQListOption);
			if (showVolcanicQuakes) {
				rg.check(R.id.radio_showVolcanicEQ_yes);
			} else {
				rg.check(R.id.radio_showVolcanicEQ_no);
			}
			
			// Out-of-range stored values are clamped for display only; the pref is not rewritten
			// here.
			if (minMagGlobal < 0) minMagGlobal = 0;
			if (minMagGlobal > 7) minMagGlobal = 7;
			final SeekBar minMagSb = rootView.findViewById(R.id.minmagw_sb);
			// 70 slider steps cover magnitudes 0 to 7.
			minMagSb.setMax((int)Math.round(10 * (7 - 0)));
			minMagSb.setProgress(ParseUtils.magToProgress(minMagGlobal, 0));
			final TextView mag_text = rootView.findViewById(R.id.text_magw_current);
			ParseUtils.setMagText(mag_text, minMagGlobal, false);
			ParseUtils.setMagColor(mag_text, minMagGlobal);
			// Setting the listener on each resume replaces the one attached by the previous
			// resume.
			minMagSb.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					// Runs once when the user lets go. The free floor is MIN_MAG_WORLD_FREE when
					// maxAge is a day or less, including an unset 0, and 3.0 otherwise. A lower
					// pick is raised to the floor, the upgrade dialog shows, and the bar and text
					// are reset.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						double minMagGlobal =
								ParseUtils.progressToMag(seekBar.getProgress(), 0);
						minMagGlobal = Math.max(0, Math.min(7, minMagGlobal));
						boolean limitTo24h = (MyApplication.getIntPrefOrZero("maxAge") <= 86400);
						double minMagAllowed = limitTo24h ? AppConstants.MIN_MAG_WORLD_FREE : 3.0;
						if (!MyApplication.hasPremiumAccess() && minMagGlobal < minMagAllowed) {
							minMagGlobal = minMagAllowed;
							MyApplication.showUpgradeDialog(ActivityEQFilter.this, 1);
							seekBar.setProgress(ParseUtils.magToProgress(minMagAllowed, 0));
							ParseUtils.setMagText(mag_text, minMagAllowed, false);
							ParseUtils.setMagColor(mag_text, minMagAllowed);
						}
						MyApplication.putDoublePref("defaultMinMagWorld", minMagGlobal);
						// Within a day, the value is also saved as the short-range default that
						// applyMinMagnitudeDefaults restores, and auto-set is cleared. For longer
						// ranges, auto-set clears only when the value is above the floor, with
						// 1E-9 absorbing float error. A free user clamped to 3.0 keeps the flag,
						// so switching back to a day still restores the short value.
						if (limitTo24h) {
							MyApplication.putDoublePref("defaultMinMagWorld_short",
									minMagGlobal);
							MyApplication.putBoolPref("minmagWAutoSet", false);
						} else if (minMagGlobal > minMagAllowed + 1E-9) {
							MyApplication.putBoolPref("minmagWAutoSet", false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser
					) {
						// Only updates the text and color. It also runs for setProgress calls, so
						// the text follows changes made in code; storing waits for
						// onStopTrackingTouch.
						double minMag =
								ParseUtils.progressToMag(progress, 0);
						minMag = Math.max(0, Math.min(7, minMag));
						ParseUtils.setMagText(mag_text, minMag, false);
						ParseUtils.setMagColor(mag_text, minMag);
					}
				}
			);
			
			if (minMagNearby < 0)
				minMagNearby = 0;
			if (minMagNearby > 7)
				minMagNearby = 7;
			final SeekBar minMagLSb = rootView.findViewById(R.id.minmagl_sb);
			minMagLSb.setMax((int)Math.round(10 * (7 - 0)));
			minMagLSb.setProgress(ParseUtils.magToProgress(minMagNearby, 0));
			final TextView mag_textl = rootView.findViewById(R.id.text_magl_current);
			ParseUtils.setMagText(mag_textl, minMagNearby, false);
			ParseUtils.setMagColor(mag_textl, minMagNearby);
			// Uses the same logic as the world slider, but with MIN_MAG_LOCAL_FREE and the
			// minMagLoc, defaultMinMagLocal_short and minmagLAutoSet prefs.
			minMagLSb.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						double minMagNearby =
								ParseUtils.progressToMag(seekBar.getProgress(), 0);
						minMagNearby = Math.max(0, Math.min(7, minMagNearby));
						boolean limitTo24h = (MyApplication.getIntPrefOrZero("maxAge")
								<= 86400);
						double minMagAllowed = limitTo24h ? AppConstants.MIN_MAG_LOCAL_FREE : 3.0;
						if (!MyApplication.hasPremiumAccess() && minMagNearby < minMagAllowed) {
							minMagNearby = minMagAllowed;
							MyApplication.showUpgradeDialog(ActivityEQFilter.this, 1);
							seekBar.setProgress(ParseUtils.magToProgress(minMagAllowed, 0));
							ParseUtils.setMagText(mag_textl, minMagAllowed, false);
							ParseUtils.setMagColor(mag_textl, minMagAllowed);
						}
						MyApplication.putDoublePref("minMagLoc", minMagNearby);
						if (limitTo24h) {
							MyApplication.putDoublePref("defaultMinMagLocal_short",
									minMagNearby);
							MyApplication.putBoolPref("minmagLAutoSet", false);
						} else if (minMagNearby > minMagAllowed + 1E-9) {
							MyApplication.putBoolPref("minmagLAutoSet", false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser
					) {
						double minMagNearby =
								ParseUtils.progressToMag(progress, 0);
						minMagNearby = Math.max(0, Math.min(7, minMagNearby));
						ParseUtils.setMagText(mag_textl, minMagNearby, false);
						ParseUtils.setMagColor(mag_textl, minMagNearby);
					}
				}
			);

			// The end labels show the fixed limits in the display unit, for example 20 mi and 2000
			// mi.
			TextView tvMax = rootView.findViewById(R.id.text_maxDistance);
			tvMax.setText(maxDistance + " " + distanceUnit);
			TextView tvMin = rootView.findViewById(R.id.text_minDistance);
			tvMin.setText(minDistance + " " + distanceUnit);
			// A value under the minimum, such as an unset 0, is shown and placed as minDistance.
			int dist = maxDist;
			if (dist < minDistance) {
				dist = minDistance;
			}
			final TextView maxDistVal = rootView.findViewById(R.id.text_maxDistanceLabel);
			maxDistVal.setText(dist + " " + distanceUnit);
			final SeekBar maxDistSb = rootView.findViewById(R.id.maxdistance_sb);
			// valueToProgress and progressToValue convert between the display distance and the
			// slider position, and both are given the same 10000.
			maxDistSb.setProgress(ParseUtils.valueToProgress(dist,
					minDistance,
					maxDistance, 10000
			));
			// Rewrites the same label from the pref, using the same minimum rule.
			updateDistanceLabel();
			maxDistSb.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					// Saves on release. The slider value is in the display unit, so miles are
					// converted to km; for example, 100 mi is stored as round(160.9344) = 161.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int selected = ParseUtils.progressToValue(
								seekBar.getProgress(), minDistance, maxDistance, 10000
						);
						if (!imperialUnits) {
							MyApplication.putIntPref("maxDistance", selected);
						} else {
							MyApplication.putIntPref("maxDistance",
									(int)Math.round(
											selected * 1.609344
									)
							);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Shows the display distance while dragging, without storing it.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser
					) {
						int dist = ParseUtils.progressToValue(
								seekBar.getProgress(), minDistance, maxDistance, 10000
						);
						maxDistVal.setText(dist + " " + distanceUnit);
					}
				}
			);
			// Tapping the label opens a dialog for typing a distance. That dialog moves this
			// slider and stores the pref itself.
			maxDistVal.setOnClickListener(new DistanceDialogOpener(this, maxDistSb));
			
			rg = rootView.findViewById(R.id.lastXhoursOption);
			if (showingLastYear) {
				rg.check(R.id.lastYear);
			} else {
				// An unset maxAge of 0 shows as 2 days, and any value without a button shows as
				// one day.
				if (maxAge == 0 || maxAge == 2 * 24 * 3600) {
					rg.check(R.id.maxAge_2days);
				} else if (maxAge == 2 * 3600) {
					rg.check(R.id.maxAge_two_hours);
				} else if (maxAge == 24 * 3600) {
					rg.check(R.id.maxAge_day);
				} else if (maxAge == 7 * 24 * 3600) {
					rg.check(R.id.maxAge_week);
				} else {
					rg.check(R.id.maxAge_day);
				}
			}
			// 0 checks manual. Any value other than 0, 90 or 15, including 30, checks 30.
			rg = rootView.findViewById(R.id.bkgUpdateIntervalOption);
			if (bkgUpdateIntv == 0) {
				rg.check(R.id.radio_updatedata_manual);
			} else if (bkgUpdateIntv == 90) {
				rg.check(R.id.radio_updatedata_90);
			} else if (bkgUpdateIntv == 15) {
				rg.check(R.id.radio_updatedata_15);
			} else {
				rg.check(R.id.radio_updatedata_30);
			}
			// 0 checks local, 1 checks USGS, and anything else checks relative.
			rg = rootView.findViewById(R.id.showUSGSstyleTimesOption);
			if (showTimeOfQuakesAs == 0) {
				rg.check(R.id.showUSGSstyleTimes_local);
			} else if (showTimeOfQuakesAs == 1) {
				rg.check(R.id.showUSGSstyleTimes_usgs);
			} else {
				rg.check(R.id.showUSGSstyleTimes_relative);
			}
			rg = rootView.findViewById(R.id.maxDepthOption);
			if (useDepthAsMax) {
				rg.check(R.id.radio_filter_depth_to);
			} else {
				rg.check(R.id.radio_filter_depth_from);
			}
			// Runs after the depth mode radio, using the stored depth; see checkDepthOption for
			// unknown values.
			checkDepthOption(maxDepth);
			
			// Each tap toggles the changelog between visible and gone.
			rootView.findViewById(R.id.text_showChangelog).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							View cl = rootView.findViewById(R.id.changelog);
							if (cl.getVisibility() == View.GONE) {
								cl.setVisibility(View.VISIBLE);
							} else {
								cl.setVisibility(View.GONE);
							}
						}
					}
			);
			rootView.findViewById(R.id.listEntryStyleHint).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ActivityLocations.class);
						startActivity(intent, null);
					}
				}
			);

			// A pick made from the country row stores only the code and redraws in country mode.
			// filterMode itself stays as stored.
			rootView.findViewById(R.id.filterbyCountry)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!canOpenCountryPicker()) return;
							final CountryPickerDialog dialog =
									CountryPickerDialog.newInstance(getString(
											R.string.daysfilterbycountry)
									);
							dialog.show(getFragmentManager(), "COUNTRY_PICKER");
							dialog.setListener(new CountryPickListener() {
								@Override
								public void onCountryPicked(String name, String code) {
									MyApplication.putStringPref("filterByCountry", code);
									updateRegionSpinners(2, code);
								}

							});
						}
					});

			// Each spinner gets its string array adapter and its stored index. setSelection runs
			// while initializing is true, so the restored index is not written back or turned into
			// a filterMode change.
			final Spinner filterByContinentSpinner = rootView.findViewById(R.id.spinnerContinentFilter);
			ArrayAdapter<CharSequence> adapterFillBy = ArrayAdapter
					.createFromResource(this, R.array.continent_filter, android.R.layout.simple_spinner_item);
			adapterFillBy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterByContinentSpinner.setAdapter(adapterFillBy);
			filterByContinentSpinner.setSelection(MyApplication.getIntPrefOrZero("filterByContinent"));
			filterByContinentSpinner.setOnItemSelectedListener(this);

			final Spinner filterUSPSpinner = rootView.findViewById(R.id.spinnerUSPropertyState);
			adapterFillBy = ArrayAdapter
					.createFromResource(this, R.array.US_filter_state, android.R.layout.simple_spinner_item);
			adapterFillBy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterUSPSpinner.setAdapter(adapterFillBy);
			filterUSPSpinner.setSelection(MyApplication.getIntPrefOrZero("filterByStateUS"));
			filterUSPSpinner.setOnItemSelectedListener(this);

			final Spinner filterCAPSpinner = rootView.findViewById(R.id.spinnerCAPropertyState);
			adapterFillBy = ArrayAdapter
					.createFromResource(this, R.array.CA_filter_state, android.R.layout.simple_spinner_item);
			adapterFillBy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterCAPSpinner.setAdapter(adapterFillBy);
			filterCAPSpinner.setSelection(MyApplication.getIntPrefOrZero("filterByStateCA"));
			filterCAPSpinner.setOnItemSelectedListener(this);

			final Spinner filterAUPSpinner = rootView.findViewById(R.id.spinnerAUPropertyState);
			adapterFillBy = ArrayAdapter
					.createFromResource(this, R.array.AU_filter_state, android.R.layout.simple_spinner_item);
			adapterFillBy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterAUPSpinner.setAdapter(adapterFillBy);
			filterAUPSpinner.setSelection(MyApplication.getIntPrefOrZero("filterByStateAU"));
			filterAUPSpinner.setOnItemSelectedListener(this);

			// Modes 2 and 3 check the country radio, 0 checks off, and any other value checks the
			// radio that stores mode 1. The region controls are then drawn for the stored mode and
			// country.
			int filterModeSelection = MyApplication.getIntPrefOrZero("filterMode");
			String filterModeCountryText = MyApplication.getStringPref("filterByCountry");
			RadioGroup rg2 = rootView.findViewById(R.id.filter_mode);
			if (filterModeSelection == 2 || filterModeSelection == 3) {
				rg2.check(R.id.radio_countryfilter_country);
			} else if (filterModeSelection == 0) {
				rg2.check(R.id.radio_countryfilter_off);
			} else {
				rg2.check(R.id.radio_countryfilter_airport);
			}
			updateRegionSpinners(filterModeSelection, filterModeCountryText);

			// listeners react to user changes only after the initial state has been applied
			rootView.post(this::endInitializing);
		}
	}
	
	/**
	 * Ignored while initializing. The continent spinner stores its index and sets filterMode 0 for
	 * position 0, otherwise 1. Each state spinner stores its index and sets mode 2 for position 0,
	 * otherwise 3, then redraws for its country. Example: CA position 4 stores filterByStateCA 4
	 * and mode 3, and the row shows entry 4 of CA_filter_state.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
							   int position, long id
	) {
		if (initializing) return;

		switch (parent.getId()) {
			case R.id.spinnerContinentFilter:
				MyApplication.putIntPref("filterByContinent", position);
				// Position 0 of the continent spinner turns filtering off, but the continent
				// layout stays, so another continent can be chosen. A non-zero position turns
				// continent filtering (mode 1) back on.
				if (position == 0) {
					MyApplication.putIntPref("filterMode", 0);
				} else MyApplication.putIntPref("filterMode", 1);
				updateRegionSpinners(1, "");
				break;
			case R.id.spinnerUSPropertyState:
				MyApplication.putIntPref("filterByStateUS", position);
				if (position == 0) {
					MyApplication.putIntPref("filterMode", 2);
				} else {
					MyApplication.putIntPref("filterMode", 3);
				}
				updateRegionSpinners(2, "US");
				break;
			case R.id.spinnerCAPropertyState:
				MyApplication.putIntPref("filterByStateCA", position);
				if (position == 0) {
					MyApplication.putIntPref("filterMode", 2);
				} else {
					MyApplication.putIntPref("filterMode", 3);
				}
				updateRegionSpinners(2, "CA");
				break;
			case R.id.spinnerAUPropertyState:
				MyApplication.putIntPref("filterByStateAU", position);
				if (position == 0) {
					MyApplication.putIntPref("filterMode", 2);
				} else {
					MyApplication.putIntPref("filterMode", 3);
				}
				updateRegionSpinners(2, "AU");
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
