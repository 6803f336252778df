/*
 * Base activity that gates location features behind the runtime location permission and enabled
 * location providers, and requests the notification permission. handleLocationPermission picks one
 * of three prompts from a timestamp stored through MyApplication and from
 * shouldShowRequestPermissionRationale: the system request, a rationale dialog, or a dialog that
 * leads to the app's settings page. ensureReadyForLocation and the menu_list_view menu item check
 * the permission first and the providers second, and continue only when both pass. Each dialog
 * hands its DetachableClickListener to clearOnDetach after show(). onRequestPermissionsResult maps
 * request code 0 to location setup and code 1 to the stored showNotifications flag.
 */
package com.garmetec.garmetec;

import app.location.DetachableClickListener;
import app.location.LocationHelper;
import app.location.NotificationHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Subclasses get these flows by extending it, and the permission results arrive in
 * onRequestPermissionsResult below.
 */
public abstract class LocationPermissionActivity extends EarthquakeBaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Time in milliseconds of the last provider dialog, kept per activity instance; 0 means none
     * yet, so the first cooldown check always passes.
     */
    private long lastRequestTime = 0;

    /** Zentrale Prüfung. Für API 33+ nur das Laufzeitrecht. */
    public static boolean isNotificationsEnabled() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions fall back
        // to the app-wide notification setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(MyApplication.getAppContext()).areNotificationsEnabled();
        } else {
            return ContextCompat.checkSelfPermission(MyApplication.getAppContext(),
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** Erste Ablehnung: klassischen System-Request – aber über DetachableClickListener. */
    private void showPermissionRationaleDialog(String message, String title) {
        // The same wrapped listener is set on both buttons, so it branches on which button was
        // pressed.
        DetachableClickListener listener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Request code 0 sends the result to the REQ_LOCATION case of
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            LocationPermissionActivity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            0 /* REQ_LOCATION */);
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(R.string.cancel), listener);

        // A null or empty title leaves the dialog untitled; requestLocationPermissionForced always
        // passes "".
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The listener is handed over only after the dialog exists and is showing.
        listener.clearOnDetach(dialog); 
    }

    /** Zweite+ Ablehnung mit “don’t ask again”: direkt in die App-Settings springen – aber über DetachableClickListener. */
    private void showGoToSettingsDialog(String message, String title) {
        DetachableClickListener listener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Wurde evtl. doch neu erlaubt? Dann erneut anfragen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(LocationPermissionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(LocationPermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestLocationPermissionForced(false);
                    } else {
                        // Otherwise opens this app's system details page, where the user can grant
                        // the permission by hand.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.show();
        listener.clearOnDetach(dialog); 
    }

    
    public void checkLocationServices() {
        // respectTimeout = true -> 30-s-Sperre beachten
        ensureLocationProvidersEnabled(true);
    }

    /** Normale Anfrage mit Standardbeschreibung. */
    public void requestLocationPermission() {
        // Because requestToastOnly is true, handleLocationPermission replaces the description with
        // enable_position_info anyway.
        handleLocationPermission(true, "", "");
    }

    /** Anfrage mit Standardbeschreibung; ruft unsere bestehende Routine auf. */
    public void requestLocationPermissionForced(boolean requestToastOnly) {
        handleLocationPermission(requestToastOnly, getString(R.string.enable_position_info), "");
    }

    /**
     * Does nothing when either fine or coarse location is already granted; the prompts appear only
     * when both are missing.
     */
    public void handleLocationPermission(boolean requestToastOnly, String descriptionText,String titleText) {
        boolean finePermissionAllowed = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        boolean coarsePermissionAllowed = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        if (!finePermissionAllowed && !coarsePermissionAllowed) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    LocationPermissionActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    LocationPermissionActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // A value above 0 means an earlier call already stored a timestamp, so the permission
            // has been asked for before.
            boolean shownOnce = MyApplication.getLong("lastLocationPermission") > 0;

            // Example: requestLocationPermission passes ("", true) and gets the default text,
            // while ensureReadyForLocation passes false with enable_position_required, which is
            // kept.
            if (TextUtils.isEmpty(descriptionText) || requestToastOnly) {
                descriptionText = getString(R.string.enable_position_info);
            }

            // shownOnce is checked before showRationale because Android returns false for the
            // rationale before the first request; otherwise a first-time user would land in the
            // settings dialog.
            if (!shownOnce) {
                // Erste Ablehnung / noch nie gefragt – klassischer System-Request
                ActivityCompat.requestPermissions(LocationPermissionActivity.this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        0 /* REQ_LOCATION */);
            } else if (showRationale) {
                // 2.: User hat abgelehnt, Android erlaubt erneute Anfrage
                showPermissionRationaleDialog(descriptionText, titleText);
            } else {
                // 3.: „Nicht nochmal fragen“ aktiv -> in Settings verweisen
                showGoToSettingsDialog(descriptionText, titleText);
            }

            // Zeitstempel aktualisieren
            MyApplication.putLong("lastLocationPermission", System.currentTimeMillis());
        }
    }

    public void requestNotificationPermission() {
        // Below API 33 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Rationale prüfen (optional)
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 routes the result to the notifications case of
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1 /* REQ_NOTIFICATIONS */);
            }
        }
    }

    /**
     * Gatekeeper für Standortbedarf:
     * - Wenn Permission fehlt -> handleLocationPermission(...) anstoßen und false liefern
     * - Wenn Services aus -> Dialog anbieten und false liefern
     * - Sonst true (Caller darf direkt Begin/Update starten)
     */
    public boolean ensureReadyForLocation() {
        // The permission is checked before the providers; location updates start only when both
        // checks pass.
        if (!LocationHelper.hasLocationPermission()) {
            handleLocationPermission(
                    false,
                    getString(R.string.enable_position_required),
                    getString(R.string.position_required)
            );
            return false;
        }
        // Passing false ignores the cooldown, so a dialog appears on every call while providers
        // are off.
        if (!ensureLocationProvidersEnabled(false)) {
            return false;
        }

        LocationHelper.startLocationUpdates();
        return true;
    }

    /**
     * Shows no dialogs; a missing permission takes precedence, so with both missing the result is
     * NO_PERMISSION.
     */
    public LocationState getLocationStatus() {
        boolean permission = LocationHelper.hasLocationPermission();
        boolean providers = areLocationProvidersEnabled();

        if (permission && providers) {
            return LocationState.READY;
        } else if (!permission) {
            return LocationState.NO_PERMISSION;
        } else {
            return LocationState.PROVIDERS_OFF;
        }
    }

    public enum LocationState {
        READY,
        NO_PERMISSION,
        PROVIDERS_OFF
    }

    /**
     * Stellt sicher, dass Ortungsdienste aktiviert sind. Bietet optional einen Dialog an.
     * @param respectTimeout Wenn true, wird der 30s-Cooldown beachtet.
     * @return true, wenn Provider aktiv sind; false, wenn nicht aktiv oder Dialog gezeigt wurde.
     */
    public boolean ensureLocationProvidersEnabled(boolean respectTimeout) {
        // Returns true at once when GPS or network is on.
        if (!areLocationProvidersEnabled()) {
            if (respectTimeout) {
                // Example: if now is 100000 and the last dialog was at 80000, then 80000 > 70000,
                // so the dialog is suppressed.
                if (lastRequestTime > System.currentTimeMillis() - 30_000) {
                    return false; // innerhalb der letzten 30 s schon nachgefragt
                }
            }
            // Updated even when the cooldown is ignored, so a checkLocationServices call within 30
            // s after ensureReadyForLocation shows nothing.
            lastRequestTime = System.currentTimeMillis();

            DetachableClickListener listener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Opens the system location settings; the dialog is dismissed for either
                        // button.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                    dialog.dismiss();
                }
            });

            AlertDialog dialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                    .setMessage(R.string.location_not_enabled)
                    .setTitle(R.string.title_position_info)
                    .setPositiveButton(getString(R.string.ok), listener)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();
            dialog.show();
            listener.clearOnDetach(dialog);

            // Also false after showing the dialog; the caller must check again once the user
            // returns from settings.
            return false;
        }

        return true;
    }

    /** Hilfsfunktion: true, wenn GPS ODER Network aktiv ist. */
    public boolean areLocationProvidersEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean netEnabled = false;
        // Each provider is queried in its own try, so an exception leaves only that flag false and
        // the other still counts.
        try { gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignore) {}
        try { netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignore) {}
        return  gpsEnabled || netEnabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first; if it consumed the item, this class does nothing.
        if (super.onOptionsItemSelected(item))
            return true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_list_view:
                // Updates start before any check; with hasGoogleLocation set, the report opens
                // without the permission and provider gate.
                LocationHelper.startLocationUpdates();
                if (LocationHelper.hasGoogleLocation) {
                    openShakingReport();
                } else {
                    // Asks as handleLocationPermission does: the system request when never
                    // asked, else the rationale or the settings dialog.
                    if (!LocationHelper.hasLocationPermission()) {
                        handleLocationPermission(false,
                                getString(R.string.enable_position_required),
                                getString(R.string.position_required)
                        );
                        break;
                    }

                    // Same provider gate as ensureReadyForLocation, without the cooldown.
                    if (!ensureLocationProvidersEnabled(false)) {
                        break;
                    }

                    openShakingReport();
                }
                break;
        }

        // Returns false even after handling menu_list_view.
        return false;
    }

    /** Reagiert auf Nutzerentscheidung des klassischen System-Dialogs. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0 /* REQ_LOCATION */: {
                // Only the first result is checked; the request lists coarse before fine, so
                // granting coarse alone is enough to start location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.initLocation(getApplicationContext());
                    LocationHelper.startLocationUpdates();
                } else {
                    // Clearing this sends later menu_list_view selections through the permission
                    // and provider checks.
                    LocationHelper.hasGoogleLocation = false;
                }
                break;
            }case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored showNotifications flag follows the user's answer to the
                    // notification request.
                    MyApplication.putBoolean("showNotifications", true);
                    NotificationHelper.initNotifications(); // (wieder-)sichtbar machen
                } else {
                    MyApplication.putBoolean("showNotifications", false);
                }
                break;

            default:
                // no action
                break;
        }
    }
}
