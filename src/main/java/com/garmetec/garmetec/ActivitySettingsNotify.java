/*
 * Builds the notification settings screen and saves the user's changes. onCreate reads each
 * preference through MyApplication, sets the radio groups, seek bars and spinners to match, and
 * attaches listeners that write changes straight back to preferences. onRadioButtonClicked handles
 * radio clicks and sets notifyChanged, so onDestroy re-initialises notifications. Distances are
 * stored in kilometres but shown in the unit chosen by the unitsMiles preference; DistanceDialog
 * and DistanceConfirmListener read that unit and its bounds from this activity's fields. A
 * main-thread Handler runs a repeating blink of the notify icon that also refreshes the status
 * banners, and before API 26 a sound section previews sounds and picks them through the system
 * ringtone picker.
 */
package com.garmetec.garmetec;

import app.location.LocationHelper;
import helpers.MagnitudeSettings;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import app.location.NotificationHelper;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class ActivitySettingsNotify extends LocationPermissionActivity implements AdapterView.OnItemSelectedListener {

    /**
     * The sound that the play, stop and picker buttons act on. It is set while building the legacy
     * sound section and replaced by each picker result; it stays null on API 26 and up or when no
     * sound could be loaded, so every use checks for null first.
     */
    private Ringtone currentRingtone;
    /**
     * Main-looper handler for the blink loop. onDestroy sets it to null, which makes the next
     * blinkIcon call return without posting, ending the loop.
     */
    private Handler handler;
    /**
     * Set by any radio click in onRadioButtonClicked and read once in onDestroy to decide whether
     * notifications must be re-initialised.
     */
    private boolean notifyChanged = false;

    /**
     * These four fields are set when the instance is constructed, before onCreate, so the unit
     * stays fixed for the life of the activity. DistanceDialog and DistanceConfirmListener read
     * them directly, so the on-screen bar and the typed-in value share one range: 25 to 3000 km,
     * or 20 to 2000 mi.
     */
    final boolean useMiles = MyApplication.isPrefEnabled("unitsMiles");
    final String unitLabel = (useMiles ? "mi" : "km");
    final int minDistance = (useMiles ? 20 : 25);
    final int maxDistance = (useMiles ? 2000 : 3000);



    /**
     * Reads all settings first, then fills each control and attaches its listener; the seek bars
     * save only in onStopTrackingTouch, so dragging updates the label without writing a preference
     * for every step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android 10 and up this keeps the system's forced dark mode from recolouring this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().getDecorView().setForceDarkAllowed(false);

        if (MyApplication.isPrefEnabled("showNotifications")) {
            NotificationHelper.initNotifications();
        }
        setContentView(R.layout.activity_settings_notify);
        setTitle(R.string.title_settings_notifications);

        // The volcano section appears only in the full version. A stored type of 0 checks Normal,
        // 1 checks HTML, and any other value checks SDS.
        if (MyApplication.isFullVersion()) {
            findViewById(R.id.layoutVolcanoNotifications).setVisibility(View.VISIBLE);
            int volcanoNotifyType = MyApplication.getIntPrefOrZero("notifyVolcanoType");
            RadioGroup group = findViewById(R.id.volcanoNotifyType);
            if (volcanoNotifyType == 0) group.check(R.id.notifyTypeNormal);
            else if (volcanoNotifyType == 1) group.check(R.id.notifyTypeHTML);
            else group.check(R.id.notifyTypeSDS);
        }

        // Only asked on Android 13 (TIRAMISU) and later, and only when the inherited
        // isNotificationsEnabled check reports notifications are off.
        if (!isNotificationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestNotificationPermission();

        // The handler must exist before blinkIcon runs, because blinkIcon returns at once when
        // handler is null. updateNotifyStatus(3) draws the banners once before the first blink.
        handler = new Handler(Looper.getMainLooper());
        updateNotifyStatus(3);
        blinkIcon(500L);

        if (!MyApplication.isNotifyEnabled) findViewById(R.id.layoutGcmMessage).setVisibility(View.GONE);

        double minMagWorld = MyApplication.getDoublePref("notifyMinMagWorld");
        double minMagLoc = MyApplication.getDoublePref("notifyMinMagLoc");
        int maxDist = MyApplication.getIntPrefOrZero("notifyMaxDist");
        // The preference holds kilometres, so in miles mode it is divided for display: a stored
        // 1000 shows as round(621.37) = 621 mi.
        int maxDistVal = (useMiles ? (int) Math.round(maxDist / 1.609344) : maxDist);
        boolean showNotify = MyApplication.isPrefEnabled("showNotifications");
        boolean felt = MyApplication.isPrefEnabled("notifyFeltQuakes");
        // Unconfirmed alerts count as on only with premium access, so a leftover true preference
        // shows as No for users without it.
        boolean unconfirmed = MyApplication.hasPremiumAccess() && MyApplication.isPrefEnabled("notifyUnconfQuakes");
        boolean quietMode = MyApplication.isPrefEnabled("quietMode");
        boolean vibrate = MyApplication.isPrefEnabled("notifyVibrate");
        boolean light = MyApplication.isPrefEnabled("notifyLights");
        int sleepUntil = MyApplication.getIntPrefOrZero("sleepUntil");
        int sleepAfter = MyApplication.getIntPrefOrZero("sleepAfter");
        boolean sound = MyApplication.isPrefEnabled("notifySound");
        boolean showEarthquakes = MyApplication.isPrefEnabled("notifyEarthquakes");
        // Local alerts count as on only while location permission is held, which also controls
        // whether layoutNotifyLocal is shown just below.
        boolean showEarthquakesLocal = MyApplication.isPrefEnabled("notifyEarthquakesLocal")&&LocationHelper.hasLocationPermission();
        boolean notifyMagUpdates = MyApplication.isPrefEnabled("notifyMagUpdates");
        boolean notifyTsunamis = MyApplication.isPrefEnabled("notifyTsunamis");
        int minTsunamiLevel = MyApplication.getIntPrefOrZero("notifyTsunamisMinLevel");
        boolean notificationChannelBanner = MyApplication.shouldShowQuakeChannelNotice();


        findViewById(R.id.layoutNotifyLocal).setVisibility(showEarthquakesLocal ? View.VISIBLE : View.GONE);

        RadioGroup groupGoogleCloudMessaging = findViewById(R.id.showGoogleCloudMessaging);
        if (showNotify) groupGoogleCloudMessaging.check(R.id.showGoogleCloudMessagingYes);
        else groupGoogleCloudMessaging.check(R.id.showGoogleCloudMessagingNo);

        RadioGroup bannerQuakeChannel = findViewById(R.id.bannerQuakeChannel);
        if (notificationChannelBanner) bannerQuakeChannel.check(R.id.radioBannerQuakeChannelYes);
        else bannerQuakeChannel.check(R.id.radioBannerQuakeChannelNo);

        RadioGroup groupMagUpdates = findViewById(R.id.notifyMagUpdates);
        if (notifyMagUpdates) groupMagUpdates.check(R.id.notifyMagUpdatesYes);
        else groupMagUpdates.check(R.id.notifyMagUpdatesNo);

        RadioGroup groupUnconfirmed = findViewById(R.id.confirmedNotify);
        if (unconfirmed) groupUnconfirmed.check(R.id.unconfirmedNotifyYes);
        else groupUnconfirmed.check(R.id.unconfirmedNotifyNo);

        View tsunamiLevelLayout = findViewById(R.id.layoutTsunamiMinLevel);
        RadioGroup groupTsunamis = findViewById(R.id.notifyTsunamis);
        RadioGroup groupTsunamiMinLevel = findViewById(R.id.tsunamiMinLevel);
        if (notifyTsunamis) {
            groupTsunamis.check(R.id.notifyTsunamisYes);
            tsunamiLevelLayout.setVisibility(View.VISIBLE);
        } else {
            groupTsunamis.check(R.id.notifyTsunamisNo);
            tsunamiLevelLayout.setVisibility(View.GONE);
        }

        // The default label sits between cases but still catches every level not listed, so 0
        // (unset), 2 and any unexpected value all check Mag2.
        switch (minTsunamiLevel) {
            case 1:
                groupTsunamiMinLevel.check(R.id.tsunamiMinLevelMag1);
                break;
            default:
                groupTsunamiMinLevel.check(R.id.tsunamiMinLevelMag2);
                break;
            case 3:
                groupTsunamiMinLevel.check(R.id.tsunamiMinLevelMag3);
                break;
            case 4:
                groupTsunamiMinLevel.check(R.id.tsunamiMinLevelMag4);
                break;
        }

        RadioGroup group2 = findViewById(R.id.notifyEarthquakes);
        if (showEarthquakes) group2.check(R.id.notifyEarthquakesYes);
        else group2.check(R.id.notifyEarthquakesNo);

        RadioGroup group3 = findViewById(R.id.notifyLocal);
        if (showEarthquakesLocal) group3.check(R.id.notifyLocalYes);
        else group3.check(R.id.notifyLocalNo);

        RadioGroup group4 = findViewById(R.id.showFeltQuakes);
        if (felt) group4.check(R.id.showFeltQuakesYes);
        else group4.check(R.id.showFeltQuakesNo);

        // Declared here and assigned below; the world and local magnitude bars use their own
        // anonymous listeners.
        SeekBar.OnSeekBarChangeListener distanceChangedListener;
        // The starting value is raised to the larger of getMinNotifyMag() and 3.0, because 3.0 is
        // the offset the world bar's conversions use; a stored 2.5 therefore starts at 3.0 or
        // higher.
        if (minMagWorld < MagnitudeSettings.getMinNotifyMag()) minMagWorld = MagnitudeSettings.getMinNotifyMag();
        if (minMagWorld < 3.0) minMagWorld = 3.;

        final SeekBar seekBarW = findViewById(R.id.seekBarMinMagWorld);
        // The bar's maximum is the 4.0 span above the 3.0 offset times ten, which is 40.
        seekBarW.setMax((int) Math.round((4.0) * 10.));
        seekBarW.setProgress(ParseUtils.magToProgress(minMagWorld, 3.0));

        final TextView worldValue = findViewById(R.id.textMinMagNumWorld);
        ParseUtils.setMagText(worldValue, minMagWorld, false);
        ParseUtils.setMagColor(worldValue, minMagWorld);

        // Dragging only updates the label and its colour; the preference is written when the
        // finger is lifted.
        seekBarW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double minMagWorld = ParseUtils.progressToMag(progress, 3);
                ParseUtils.setMagText(worldValue, minMagWorld, false);
                ParseUtils.setMagColor(worldValue, minMagWorld);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double magWorld = ParseUtils.progressToMag(seekBar.getProgress(), 3);
                // Without premium access, any value below 4.0 snaps back: a release at 3.5 shows
                // the upgrade dialog, moves the bar to 4.0 and stores 4.0. With premium, the
                // released value is stored as it is.
                if (!MyApplication.hasPremiumAccess()&&(!(magWorld >= 4.0))) {
                    MyApplication.showUpgradeDialog(ActivitySettingsNotify.this, 1);
                    seekBar.setProgress(ParseUtils.magToProgress(4.0, 3.));
                    MyApplication.putDoublePref("notifyMinMagWorld", 4.0);
                    ParseUtils.setMagText(worldValue, 4.0, false);
                    ParseUtils.setMagColor(worldValue, 4.0);
                } else {
                    MyApplication.putDoublePref("notifyMinMagWorld", magWorld);
                }
            }
        });

        // The local floor comes from MagnitudeSettings; a stored value below it is raised to it
        // before the bar is placed. The bar spans localOffset to 7.0, so its maximum is (7.0 -
        // localOffset) * 10.
        double minMagLocDb = MagnitudeSettings.getMinMagLocal();
        double minMagLoc2 = minMagLoc < minMagLocDb ? minMagLocDb : minMagLoc;
        final double localOffset = MagnitudeSettings.localScaleMin;
        final SeekBar seekBar = findViewById(R.id.seekBarMinMagLoc);
        seekBar.setMax((int) Math.round((7.0 - localOffset) * 10.));
        seekBar.setProgress(ParseUtils.magToProgress(minMagLoc2, localOffset));

        final TextView localValue = findViewById(R.id.textMinMagNum);
        TextView localBase = findViewById(R.id.textWorldMagnitude);
        // The fixed label beside the bar shows the bar's lowest value, localOffset.
        ParseUtils.setMagText(localBase, localOffset, false);
        ParseUtils.setMagText(localValue, minMagLoc2, false);
        ParseUtils.setMagColor(localValue, minMagLoc2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double progressRealVal = ParseUtils.progressToMag(progress, localOffset);
                ParseUtils.setMagText(localValue, progressRealVal, false);
                ParseUtils.setMagColor(localValue, progressRealVal);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double progressRealVal = ParseUtils.progressToMag(seekBar.getProgress(), localOffset);
                // Releasing below the floor snaps back to it for every user; premium access only
                // skips the upgrade dialog and does not lower the floor. The snapped value is what
                // gets stored and shown.
                if (progressRealVal < minMagLocDb) {
                    if (!MyApplication.hasPremiumAccess()) {
                        MyApplication.showUpgradeDialog(ActivitySettingsNotify.this, 1);
                    }
                    progressRealVal = minMagLocDb;
                    seekBar.setProgress(ParseUtils.magToProgress(progressRealVal, localOffset));
                }
                MyApplication.putDoublePref("notifyMinMagLoc", progressRealVal);
                ParseUtils.setMagText(localValue, progressRealVal, false);
                ParseUtils.setMagColor(localValue, progressRealVal);
            }
        });

        TextView maxDistText = findViewById(R.id.textNotifyDistanceMaxNum);
        maxDistText.setText("" + maxDistance + " " + unitLabel);

        TextView minDistText = findViewById(R.id.textNotifyDistanceMin);
        minDistText.setText("" + minDistance + " " + unitLabel);

        // An unset or too-small stored distance is shown at the minimum, so a stored 0 appears as
        // 25 km or 20 mi.
        if (maxDistVal < minDistance) maxDistVal = minDistance;

        final SeekBar distanceBar = findViewById(R.id.seekBarDistLoc);
        // The same 10000 argument is passed to every distance conversion here and in
        // DistanceConfirmListener, so bar positions and values map the same way in both places.
        distanceBar.setProgress(ParseUtils.valueToProgress(maxDistVal, minDistance, maxDistance, 10000));
        final TextView distanceText = findViewById(R.id.textDistLoc);
        distanceText.setText("" + maxDistVal + " " + unitLabel);

        distanceChangedListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int maxDist2 = ParseUtils.progressToValue(progress, minDistance, maxDistance, 10000);
                TextView distText = findViewById(R.id.textDistLoc);
                distText.setText(maxDist2 + " " + unitLabel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved in kilometres whatever the display unit: 500 mi becomes round(804.672) =
                // 805 km.
                int maxDist3 = ParseUtils.progressToValue(seekBar.getProgress(), minDistance, maxDistance, 10000);
                if (!useMiles) MyApplication.putIntPref("notifyMaxDist", maxDist3);
                else MyApplication.putIntPref("notifyMaxDist", (int) Math.round(maxDist3 * 1.609344));
            }
        };
        distanceBar.setOnSeekBarChangeListener(distanceChangedListener);
        // Tapping the distance text opens a dialog for typing an exact value; that dialog moves
        // this same bar and writes the same preference.
        DistanceDialog distDiag = new DistanceDialog(this, distanceBar);
        distanceText.setOnClickListener(distDiag);

        // Opens the system's notification settings page for this app. The package is passed under
        // both the literal extra keys and Settings.EXTRA_APP_PACKAGE, with the uid alongside, and
        // the new-task flag is added to the intent.
        findViewById(R.id.notifyPushButton).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            }
        });
        // Does the same as the push button above; two views on the screen lead to the same system
        // page.
        findViewById(R.id.systemSettingsButton).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent2 = new Intent();
            intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtra("app_package", getPackageName());
            intent2.putExtra("app_uid", getApplicationInfo().uid);
            intent2.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent2);
            }
        });
        // Reveals the channel-reset section and hides the button that revealed it; nothing here
        // hides the section again.
        findViewById(R.id.notifyResetButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.layoutChannelsReset).setVisibility(View.VISIBLE);
                findViewById(R.id.notifyResetButton).setVisibility(View.GONE);
            }
        });

        // From API 26 the channels own vibration, light and sound, so the legacy options are
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are created each time the screen opens on API 26 and up, before the legacy
            // options are hidden.
            NotificationHelper.createNotificationChannels();

            findViewById(R.id.layoutLegacyNotificationOptions).setVisibility(View.GONE);
        } else {
            // The vibrate, light and sound groups are set only here, below API 26;
            // onRadioButtonClicked still has cases for them.
            RadioGroup group5 = findViewById(R.id.vibrateGroup);
            if (vibrate)  group5.check(R.id.vibrateYes);
            else group5.check(R.id.vibrateNo);

            RadioGroup group6 = findViewById(R.id.flashGroup);
            if (light) group6.check(R.id.flashYes);
            else group6.check(R.id.flashNo);

            RadioGroup group7 = findViewById(R.id.soundGroup);
            if (sound) {
                group7.check(R.id.soundYes);
                findViewById(R.id.layoutNotificationSoundSelect).setVisibility(View.VISIBLE);
            } else {
                group7.check(R.id.soundNo);
                findViewById(R.id.layoutNotificationSoundSelect).setVisibility(View.GONE);
            }

            final View layoutNotificationSound = findViewById(R.id.layoutNotificationSound);
            final View layoutNotificationSoundSelect = findViewById(R.id.layoutNotificationSoundSelect);
            // Tapping the sound row toggles the sound picker section between shown and gone.
            layoutNotificationSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutNotificationSoundSelect.getVisibility() == View.GONE) {
                        layoutNotificationSoundSelect.setVisibility(View.VISIBLE);
                    } else{
                        layoutNotificationSoundSelect.setVisibility(View.GONE);
                    }}
            });
            final Button playBtn = findViewById(R.id.playBtn);
            final Button stopBtn = findViewById(R.id.stopBtn);
            final Button pickerBtn = findViewById(R.id.pickerBtn);
            final RadioButton defaultSound = findViewById(R.id.defaultSound);
            final RadioButton notificationSound = findViewById(R.id.defaultHtmlSound);
            final RadioButton customSound = findViewById(R.id.customSound);

            // alarmUri is the default alarm sound, used for sound type 1; notificationUri is the
            // default notification sound, used for type 0 and as the fallback.
            final Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            final Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final String defaultTitle = getString(R.string.settings_notification_sound_default);
            String customSoundUri = "";
            String soundName = "";
            String msg1 = getString(R.string.settings_notification_sound_select);
            // Builds the custom-sound label by putting the stored sound's title, or the default
            // title, in place of ###SOUNDNAME###. updateSoundName repeats this after a pick.
            if (!MyApplication.getStringPref("customSound").isEmpty()) {
                customSoundUri = MyApplication.getStringPref("customSound");
                Ringtone ringtone = RingtoneManager.getRingtone(ActivitySettingsNotify.this, Uri.parse(customSoundUri));
                // A sound that can no longer be loaded (deleted file) shows the default title.
                soundName = ringtone != null ? ringtone.getTitle(ActivitySettingsNotify.this) : defaultTitle;
            } else {
                soundName = defaultTitle;
            }
            msg1 = msg1.replace("###SOUNDNAME###", soundName);
            ((RadioButton) findViewById(R.id.customSound)).setText(msg1);


            // Sound type 1 loads the default alarm and checks the defaultSound button; type 3
            // loads the stored custom URI and shows the picker button.
            if (MyApplication.getIntPrefOrZero("notifySoundType") == 1) {
                currentRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
                defaultSound.setChecked(true);
            } else if (MyApplication.getIntPrefOrZero("notifySoundType") == 3) {//custom sound
                currentRingtone = RingtoneManager.getRingtone(this, Uri.parse(MyApplication.getStringPref("customSound")));
                customSound.setChecked(true);
                pickerBtn.setVisibility(View.VISIBLE);
            }
            // Any case that left currentRingtone null, whether type 0, an unknown type or a custom
            // URI that could not be loaded, falls back to the default notification sound and
            // checks defaultHtmlSound.
            if (currentRingtone == null) {
                currentRingtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
                notificationSound.setChecked(true);
            }

            // Stops any preview before the picker opens, so the sound does not keep playing behind
            // it.
            pickerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (currentRingtone != null) {
                        currentRingtone.stop();
                    }

                    //Open Ringtone picker
                    openRingtonePicker();

                }
            });
            // Stopping first makes a second tap restart the preview instead of playing over it;
            // the title is shown as a toast while it plays.
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentRingtone==null){
                        MyApplication.showToast(getString(R.string.settings_notification_sound_error), Toast.LENGTH_SHORT);
                    } else {
                        currentRingtone.stop();
                        MyApplication.showToast(currentRingtone.getTitle(ActivitySettingsNotify.this), Toast.LENGTH_LONG);
                        currentRingtone.play();
                    }
                }
            });


            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentRingtone!=null) {
                        currentRingtone.stop();
                    }
                }
            });
        }


        RadioGroup groupQuiet = findViewById(R.id.quietMode);
        if (quietMode) groupQuiet.check(R.id.quietModeYes);
        else groupQuiet.check(R.id.quietModeNo);

        findViewById(R.id.locationListButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySettingsNotify.this, ActivityLocations.class);
                startActivity(intent);
            }
        });

        // The sleep-until list is indexed by hour, so the stored hour is also the spinner
        // position. setSelection runs after the listener is attached, so any callback for it
        // writes back the value just read.
        Spinner spinner1 = findViewById(R.id.sleepUntilSpinner);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.hours, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        spinner1.setOnItemSelectedListener(this);
        spinner1.setSelection(sleepUntil);
        Spinner spinner2 = findViewById(R.id.sleepAfterSpinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.hours_sleep_after, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        spinner2.setOnItemSelectedListener(this);
        // the sleep-after list starts at hour 12
        int afterIndex = sleepAfter - 12;

        // This reverses the mapping in onItemSelected. A stored 22 selects position 10, and a
        // stored 2 gives -10, so it selects 2 + 12 = 14.
        spinner2.setSelection(afterIndex < 0 ? sleepAfter + 12 : afterIndex);

        findViewById(R.id.sendTestButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Random rand = new Random();
                int min = 3; //included in range
                int range = 4;
                // nextInt(4) returns 0 to 3, so the test notification shows a magnitude from 3 to
                // 6.
                int mag = rand.nextInt(range) + min;
                NotificationHelper.showNotification("Mag " + mag + " " + getString(R.string.label_earthquake),
                        getString(R.string.label_earthquake),
                        0,
                        0,
                        System.currentTimeMillis(),
                        mag,
                        true,
                        true,
                        "",
                        null,
                        null,
                        null);

            }
        });
        findViewById(R.id.notifyFinished).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivitySettingsNotify.this.finish();
            }
        });
    }

    /**
     * Stops any preview sound when the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        if (currentRingtone != null) {
            currentRingtone.stop();
        }
    }
    /**
     * Clearing handler ends the blink loop. If any radio was clicked while notifications are
     * enabled, notifications are re-initialised so the new settings take effect.
     */
    protected void onDestroy() {
        MyApplication.showDefaultToast();
        handler = null;
        if (notifyChanged) {
            if (MyApplication.isPrefEnabled("showNotifications")) NotificationHelper.initNotifications();
        }
        super.onDestroy();
    }


    /**
     * Does anything only when changed is 0 or 3: onCreate passes 3, and the show-notifications Yes
     * click passes 0. Refresh is shown as active only if notifications are enabled and
     * premiumFeatures is non-empty; the main banner follows the boolean that
     * MyApplication.refreshIfStale returns.
     */
    private void updateNotifyStatus(int changed) {
        if ((changed == 0) || changed == 3) {
            TextView banner = findViewById(R.id.notifyActive);
            View textGcmMessage = findViewById(R.id.textGcmMessage);
            TextView textRefreshAlarmStatus = findViewById(R.id.textRefreshAlarmStatus);
            if (MyApplication.isPrefEnabled("showNotifications") && !MyApplication.premiumFeatures.isEmpty()) {
                textRefreshAlarmStatus.setText(R.string.label_refresh_active);
                textRefreshAlarmStatus.setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                textRefreshAlarmStatus.setText(R.string.label_refresh_disabled);
                textRefreshAlarmStatus.setBackgroundColor(getResources().getColor(R.color.red));
            }
            textGcmMessage.setVisibility(View.GONE);
            if (MyApplication.refreshIfStale()) {
                banner.setText(R.string.label_notification_active);
                banner.setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                banner.setText(R.string.label_notification_inactive);
                banner.setBackgroundColor(getResources().getColor(R.color.red));
            }
        }
    }

    /**
     * Casts the view to RadioButton and its parent to RadioGroup, so it may only receive radio
     * buttons that sit directly in a group. Most cases act only when the button ends up checked;
     * the alert-mode cases act on every click.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        RadioGroup radioGroup = (RadioGroup) view.getParent();
        notifyChanged = true;
        switch (view.getId()) {
            case R.id.radioBannerQuakeChannelYes:
                if (checked) {
                    // When needsMigration is false, choosing Yes shows the upgrade dialog and the
                    // group is set back to No. Only when it is true is the channel style switched
                    // and the channels rebuilt.
                    if (!MyApplication.needsMigration()) {
                        MyApplication.showUpgradeDialog(this, 1);
                        RadioGroup bannerQuakeChannel = findViewById(R.id.bannerQuakeChannel);
                        bannerQuakeChannel.check(R.id.radioBannerQuakeChannelNo);
                    } else {
                        MyApplication.putBoolPref("notifyQuakeChannelsStandard", false);
                        NotificationHelper.createNotificationChannels();
                    }
                }
                break;
            case R.id.radioBannerQuakeChannelNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyQuakeChannelsStandard", true);
                    NotificationHelper.createNotificationChannels();
                }
                break;
            case R.id.showGoogleCloudMessagingYes:
                // The icon is made visible on every click, checked or not; the blink loop hides it
                // again on its next cycle.
                findViewById(R.id.notifyIcon).setVisibility(View.VISIBLE);
                if (checked) {
                    MyApplication.putBoolPref("showNotifications", true);
                    NotificationHelper.initNotifications();
                    updateNotifyStatus(0);
                }
                break;
            case R.id.showGoogleCloudMessagingNo:
                findViewById(R.id.notifyIcon).setVisibility(View.VISIBLE);
                if (checked) {
                    MyApplication.putBoolPref("showNotifications", false);
                    // Turning notifications off saves false and calls initPushRegistration; the
                    // banner is redrawn on the next blink cycle, not here.
                    NotificationHelper.initPushRegistration();
                }
                break;
            case R.id.unconfirmedNotifyNo:
                if (checked) MyApplication.putBoolPref("notifyUnconfQuakes", false);
                break;
            case R.id.unconfirmedNotifyYes:
                if (checked) {
                    // Without premium access, the dialog is shown and updateUnconfirmedState
                    // forces the group back to No, so true is never stored for these users.
                    if (!MyApplication.hasPremiumAccess()) {
                        MyApplication.showUpgradeDialog(this, 1);
                    }
                    if (MyApplication.hasPremiumAccess()) MyApplication.putBoolPref("notifyUnconfQuakes", true);
                    else updateUnconfirmedState();
                }
                break;
            case R.id.notifyTsunamisNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyTsunamis", false);
                    ParseUtils.animateVisibility(findViewById(R.id.layoutTsunamiMinLevel), false);
                }
                break;
            case R.id.notifyTsunamisYes:
                if (checked) {
                    MyApplication.putBoolPref("notifyTsunamis", true);
                    ParseUtils.animateVisibility(findViewById(R.id.layoutTsunamiMinLevel), true);
                }
                break;
            case R.id.tsunamiMinLevelMag1:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 1);
                break;
            case R.id.tsunamiMinLevelMag2:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 2);
                break;
            case R.id.tsunamiMinLevelMag3:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 3);
                break;
            case R.id.tsunamiMinLevelMag4:
                if (checked) MyApplication.putIntPref("notifyTsunamisMinLevel", 4);
                break;
            case R.id.notifyEarthquakesNo:
                if (checked) MyApplication.putBoolPref("notifyEarthquakes", false);
                break;
            case R.id.notifyEarthquakesYes:
                if (checked) MyApplication.putBoolPref("notifyEarthquakes", true);
                break;
            case R.id.notifyLocalNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyEarthquakesLocal", false);
                    findViewById(R.id.layoutNotifyLocal).setVisibility(View.GONE);
                }
                break;
            case R.id.notifyLocalYes:
                // True is written first and then undone unless permission is held and location
                // providers are on. In the fallback, permission is requested with the request
                // counter reset, the radio is reset to No and false is stored.
                if (checked) {
                    MyApplication.putBoolPref("notifyEarthquakesLocal", true);
                    if (LocationHelper.hasLocationPermission()&&areLocationProvidersEnabled()) {
                        checkLocationServices();
                        findViewById(R.id.layoutNotifyLocal).setVisibility(View.VISIBLE);
                    } else {
                        handleLocationPermission(false,
                                getString(R.string.dialog_auto_mylocation_request_title),
                                getString(R.string.dialog_auto_mylocation_request_body));
                        LocationHelper.permissionRequestCount = 0;
                        ((RadioGroup) findViewById(R.id.notifyLocal)).check(R.id.notifyLocalNo);
                        MyApplication.putBoolPref("notifyEarthquakesLocal", false);
                    }
                }
                break;
            case R.id.notifyMagUpdatesNo:
                if (checked) MyApplication.putBoolPref("notifyMagUpdates", false);
                break;
            case R.id.notifyMagUpdatesYes:
                if (checked) MyApplication.putBoolPref("notifyMagUpdates", true);
                break;
            case R.id.showFeltQuakesNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyFeltQuakes", false);
                }
                break;
            case R.id.showFeltQuakesYes:
                if (checked) {
                    // Without location permission, this asks for it, resets the radio to No,
                    // stores false and breaks out of the switch, skipping the true write below.
                    // With permission it checks location services and stores true.
                    if (!LocationHelper.hasLocationPermission()) {
                        handleLocationPermission(false,
                                getString(R.string.dialog_auto_mylocation_request_title),
                                getString(R.string.dialog_auto_mylocation_request_body));
                        LocationHelper.permissionRequestCount = 0;
                        ((RadioButton) findViewById(R.id.showFeltQuakesYes)).setChecked(false);
                        ((RadioButton) findViewById(R.id.showFeltQuakesNo)).setChecked(true);
                        MyApplication.putBoolPref("notifyFeltQuakes", false);
                        break;
                    }else{
                        checkLocationServices();
                    }
                    MyApplication.putBoolPref("notifyFeltQuakes", true);
                }
                break;
            case R.id.vibrateNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyVibrate", false);
                }
                break;
            case R.id.vibrateYes:
                if (checked) {
                    MyApplication.putBoolPref("notifyVibrate", true);
                }
                break;
            case R.id.flashNo:
                if (checked) {
                    MyApplication.putBoolPref("notifyLights", false);
                }
                break;
            case R.id.flashYes:
                if (checked) {
                    MyApplication.putBoolPref("notifyLights", true);
                }
                break;
            case R.id.soundNo:
                if (checked) {
                    MyApplication.putBoolPref("notifySound", false);
                    findViewById(R.id.layoutNotificationSoundSelect).setVisibility(View.GONE);
                }
                break;
            case R.id.soundYes:
                if (checked) {
                    MyApplication.putBoolPref("notifySound", true);
                    findViewById(R.id.layoutNotificationSoundSelect).setVisibility(View.VISIBLE);
                }
                break;
            // Sound-type codes: the defaultHtmlSound button stores 0 (default notification sound),
            // defaultSound stores 1 (default alarm), and customSound stores 3. The picker button
            // is shown only for 3.
            case R.id.defaultHtmlSound:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 0);
                    findViewById(R.id.pickerBtn).setVisibility(View.GONE);
                }
                break;
            case R.id.defaultSound:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 1);
                    findViewById(R.id.pickerBtn).setVisibility(View.GONE);
                }
                break;
            case R.id.notifyTypeNormal:
                if (checked) {
                    MyApplication.putIntPref("notifyVolcanoType", 0);
                }
                break;
            case R.id.notifyTypeHTML:
                if (checked) {
                    MyApplication.putIntPref("notifyVolcanoType", 1);
                }
                break;
            case R.id.notifyTypeSDS:
                if (checked) {
                    // Without premium, the group returns to the stored type: 0 checks Normal, and
                    // any other value checks HTML. The break leaves the switch without storing 2.
                    if (!MyApplication.hasPremiumAccess()) {
                        MyApplication.showUpgradeDialog(this, 1);
                        if (MyApplication.getIntPrefOrZero("notifyVolcanoType") == 0)
                            ((RadioButton) radioGroup.findViewById(R.id.notifyTypeNormal)).setChecked(true);
                        else ((RadioButton) radioGroup.findViewById(R.id.notifyTypeHTML)).setChecked(true);
                        break;
                    } else MyApplication.putIntPref("notifyVolcanoType", 2);
                }
                break;
            case R.id.customSound:
                if (checked) {
                    MyApplication.putIntPref("notifySoundType", 3);
                    findViewById(R.id.pickerBtn).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.quietModeNo:
                if (checked) MyApplication.putBoolPref("quietMode", false);
                break;
            case R.id.quietModeYes:
                if (checked) MyApplication.putBoolPref("quietMode", true);
                break;
            // These two cases run on every click, checked or not.
            case R.id.radioAlertStandard:
                MyApplication.putBoolPref("usePushy", false);
                break;
            case R.id.radioAlertPremium:
                // If isAnyNotifyEnabled is false, the radios are set back to Standard and the
                // premium alerts screen opens; selectAlertModeRadio in onResume re-syncs the group
                // when the user returns.
                if (!MyApplication.isAnyNotifyEnabled()) {
                    ((RadioButton) findViewById(R.id.radioAlertStandard)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radioAlertPremium)).setChecked(false);
                    Intent intentInApp = new Intent(ActivitySettingsNotify.this, ActivityPremiumAlerts.class);
                    startActivity(intentInApp, null);
                } else {
                    MyApplication.putBoolPref("usePushy", true);
                }
                break;
        }
    }

    /**
     * Sets the alert-type group from isPushyEnabled; it runs on every resume, so changes made on
     * other screens show up here.
     */
    private void selectAlertModeRadio() {
        boolean usePushy = MyApplication.isPushyEnabled();
        RadioGroup radioGroup = findViewById(R.id.radioGroupAlertType);

        if (usePushy) radioGroup.check(R.id.radioAlertPremium);
        else radioGroup.check(R.id.radioAlertStandard);
    }

    private void onUpgradeClicked(View v) {
        MyApplication.showUpgradeDialog(this, 1);
    }

    /**
     * Without premium, the upgrade area is dimmed to 0.7 alpha and unconfirmed alerts are forced
     * to No. With premium, it is drawn at full alpha with its background and padding removed.
     */
    public void updateUnconfirmedState() {

        RadioGroup r = findViewById(R.id.confirmedNotify);

        View unconfirmedUpgrade = findViewById(R.id.unconfirmedUpgrade);

        if (!MyApplication.hasPremiumAccess()) {
            unconfirmedUpgrade.setAlpha(0.7f);
            ((RadioButton) r.findViewById(R.id.unconfirmedNotifyNo)).setChecked(true);
        } else {
            unconfirmedUpgrade.setAlpha(1f);
            unconfirmedUpgrade.setBackground(null);
            unconfirmedUpgrade.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Sleep-after positions are offset by 12 hours: position 10 stores 22, and position 14
        // gives 26, which is over 23, so it stores 14 - 12 = 2.
        switch (parent.getId()) {
            case R.id.sleepUntilSpinner:
                MyApplication.putIntPref("sleepUntil", pos);
                break;
            case R.id.sleepAfterSpinner:
                int pos2 = pos + 12;
                if (pos2 > 23) pos2 = pos - 12;
                MyApplication.putIntPref("sleepAfter", pos2);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume refreshes the state that may have changed on other screens: alert mode, the
        // system notification switch, premium alerts, location providers and premium access.
        selectAlertModeRadio();

        if (!isNotificationsEnabled()) {
            findViewById(R.id.layoutChannelsAlert).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutChannelsAlert).setVisibility(View.GONE);

        TextView premium = findViewById(R.id.link_settings_upgrade);
        if(MyApplication.isAnyNotifyEnabled()){
            premium.setVisibility(View.VISIBLE);
            premium.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intentInApp = new Intent(ActivitySettingsNotify.this, ActivityPremiumAlerts.class);
                    startActivity(intentInApp, null);
                }
            });
        } else {
            premium.setVisibility(View.GONE);
        }

        View location = findViewById(R.id.warning_location);
        if(!areLocationProvidersEnabled()){
            location.setVisibility(View.VISIBLE);
            location.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

        } else {
            location.setVisibility(View.GONE);

        }

        updateUnconfirmedState();

        if (!MyApplication.hasPremiumAccess()) {
            View view = findViewById(R.id.unconfirmedUpgrade);
            // The upgrade click listener is attached only while premium access is missing.
            view.setOnClickListener(v -> onUpgradeClicked(v));

        }
    }

    /**
     * Refreshes the custom-sound radio label after the ringtone picker returns.
     */
    private void updateSoundName() {

        // An empty customSound, or one that cannot be loaded, shows the default title.
        String soundName = getString(R.string.settings_notification_sound_default);
        if (!MyApplication.getStringPref("customSound").isEmpty()) {
            Ringtone ringtone = RingtoneManager.getRingtone(ActivitySettingsNotify.this, Uri.parse(MyApplication.getStringPref("customSound")));
            if (ringtone != null) soundName = ringtone.getTitle(ActivitySettingsNotify.this);
        }

        String msg = getString(R.string.settings_notification_sound_select);

        msg = msg.replace("###SOUNDNAME###", soundName);
        RadioButton radioButton = findViewById(R.id.customSound);
        radioButton.setText(msg);
    }
    /**
     * Opens the system ringtone picker for notification sounds with request code 3, which
     * onActivityResult checks. A stored custom URI is passed as the existing choice.
     */
    private void openRingtonePicker() {

        //setup intent
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.general_select_ringtone));
        String customSoundUri = "";
        if (!MyApplication.getStringPref("customSound").isEmpty()) {
            customSoundUri = MyApplication.getStringPref("customSound");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(customSoundUri));
        }

        //start activity intent
        startActivityForResult(intent, 3);
    }


    @Override
    protected void onActivityResult(int code, int resultCode, Intent intent) {
        super.onActivityResult(code, resultCode, intent);

        // Only an OK result for request code 3 is handled; a cancelled picker leaves the stored
        // sound as it was.
        if (resultCode == RESULT_OK && code == 3) {

            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // A null picked URI, or one whose title is "None", stores an empty string, which later
            // loads as the default title. A URI that cannot be loaded shows an error toast but is
            // still stored.
            String pickedUri = "";
            if (uri != null) {

                pickedUri = uri.toString();
                // The picked sound becomes the preview sound at once, whatever sound type is
                // selected.
                currentRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                if (currentRingtone == null) {
                    MyApplication.showToast(getString(R.string.settings_notification_sound_error), Toast.LENGTH_LONG);
                } else if (currentRingtone.getTitle(this).equals("None")) {
                    pickedUri = "";
                }
            }
            MyApplication.putStringPref("customSound", pickedUri);
            updateSoundName();

        }
    }

    /**
     * Any pause under 100 ms becomes 6000 ms. The first call with 500 shows the icon at 1200 ms
     * (only while notifications are enabled), then hides it and refreshes the status at 1500 ms
     * before calling itself with 0. Later cycles show at 6700 ms and hide at 7000 ms.
     */
    private void blinkIcon(long pause) {
        if (pause < 100L) pause = 6000L;
        if (handler == null) return;
        if (MyApplication.isPrefEnabled("showNotifications")) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.notifyIcon).setVisibility(View.VISIBLE);
                }
            }, pause + 700L);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.notifyIcon).setVisibility(View.INVISIBLE);
                updateStatusViews();
                blinkIcon(0);
            }
        }, pause + 1000L);
    }
    /**
     * Runs once per blink cycle. Unlike updateNotifyStatus, it always hides the icon and uses the
     * inactive label when refresh is off.
     */
    private void updateStatusViews() {
        TextView banner = findViewById(R.id.notifyActive);
        View textGcmMessage = findViewById(R.id.textGcmMessage);
        TextView textRefreshAlarmStatus = findViewById(R.id.textRefreshAlarmStatus);
        findViewById(R.id.notifyIcon).setVisibility(View.INVISIBLE);
        textGcmMessage.setVisibility(View.GONE);
        if (!MyApplication.isPrefEnabled("showNotifications")) {
            textRefreshAlarmStatus.setText(R.string.label_refresh_inactive);
            textRefreshAlarmStatus.setBackgroundColor(getResources().getColor(R.color.red));
        } else if (!MyApplication.premiumFeatures.isEmpty()) {
                textRefreshAlarmStatus.setText(R.string.label_refresh_active);
                textRefreshAlarmStatus.setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                textRefreshAlarmStatus.setText(R.string.label_refresh_inactive);
                textRefreshAlarmStatus.setBackgroundColor(getResources().getColor(R.color.red));
            }
        if (MyApplication.refreshIfStale()) {
            banner.setText(R.string.label_notification_active);
            banner.setBackgroundColor(getResources().getColor(R.color.green));
        } else {
            banner.setText(R.string.label_notification_inactive);
            banner.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Push registration request on the given server script: the stored user id, the Pushy topic and
     * whether the device disconnects (notifications off). BackgroundServiceSilent appends
     * "&usePushy=1" and reads the user id from the answer.
     */
    public static String buildUrl(String base, boolean disconnect) {
        // Adds the parameters with "&" if the base already has a query and "?" otherwise:
        // "reg.php" becomes "reg.php?userId=…", while "reg.php?v=2" becomes
        // "reg.php?v=2&userId=…". Only the topic is URI-encoded.
        return base + (base.contains("?") ? "&" : "?") + "userId=" + MyApplication.userId
                + "&topic=" + Uri.encode(RegistrationIntentService.alertTopic) + "&disconnect=" + (disconnect ? 1 : 0);
    }
}
