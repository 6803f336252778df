/*
 * Turns push payloads into local earthquake, volcano-news and tsunami notifications, and manages
 * the Android channels and push registrations they depend on. handlePushMessage and
 * handleTsunamiPush are the entry points for push data. They dedupe raw payloads through
 * ProcessedLineCache, parse them, queue quake lines for WorkManager storage, and pass candidates
 * to notifyQuake or straight to showNotification. notifyQuake filters a quake by type, age,
 * confirmation and the user's felt, area, world and local settings, then uses NotifiedQuakeCache
 * to tell a new quake from a significant update before building the title and text.
 * showNotification picks the target activity and channel by type, applies quiet hours and posts;
 * on Oreo and later the channels made by createNotificationChannels, which initNotifications runs
 * once per process, supply sound and vibration.
 */
package app.location;

import app.data.DatabaseHelper;
import app.data.NotifiedQuakeCache;
import app.data.ProcessedLineCache;
import app.data.Quake;
import app.data.QuakeArea;
import app.data.QuakeInfo;
import app.data.QuakeLineParser;
import app.data.TsunamiAlert;
import app.data.Volcano;
import app.data.VolcanoCache;
import app.data.VolcanoNews;
import app.data.VolcanoNewsSnapshot;

import channels.ChannelIds;
import util.LanguageUtils;
import util.Logger;
import groups.NotificationGroup;
import push.EqNotifyTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Data;

import com.garmetec.garmetec.ActivitySingleViewEQ;
import com.garmetec.garmetec.ActivityTsunamiAlerts;
import com.garmetec.garmetec.ActivityVolcanoNews;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.HTTP.EqIngestWorker;
import com.garmetec.garmetec.LocationPermissionActivity;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification/push helpers.
 * Static-only utility class.
 */
public abstract class NotificationHelper {

    // ---- Fields ----
    public static int pushyFasterCount = MyApplication.getIntPrefOrZero("pushyFaster");
    /**
     * Counters of which transport delivered a quake of magnitude 3.5 or more while Pushy is
     * enabled. Both are loaded from preferences when the class initialises, incremented in
     * handlePushMessage and written straight back under the same keys.
     */
    public static int fcmFasterCount = MyApplication.getIntPrefOrZero("fcmFaster");

    /** Cached flag -- avoids redundant channel creation calls. */
    private static boolean channelsCreated = false;

    // ---- Methods ----

    public static void notifyQuake(Quake quake) {
        // filter quake types
        if (quake.type != 0) return;

        // Only type 0 quakes that are not hidden get past this point.
        if(quake.hidden) return;

        // minMagnitude is a global floor: a quake below it is never notified, and each area's own
        // threshold is raised to at least this value further down.
        if (quake.magnitude < AppConstants.minMagnitude()) {
            return;
        }

        //check time
        long quakeTime = quake.time * 1000L;
        // Age limit depends on size: 6 hours for magnitude 5.0 and above, 2 hours otherwise. For
        // example, an M4.8 quake that is 3 hours old is 10,800,000 ms old, which exceeds 7,200,000
        // ms, so it is dropped.
        if ((System.currentTimeMillis() - quakeTime) > (quake.magnitude >= 5.0 ?
                1000 * 3600 * 6 : 1000 * 3600 * 2))
            return;

        // skip unconf in general
        boolean unconfirmed = quake.isUnconfirmed();
        // Unconfirmed quakes need the opt-in preference, which defaults to off.
        if (unconfirmed && !MyApplication.getBoolPref("notifyUnconfQuakes", false))
            return;

        // distText stays empty unless an area or the local-distance setting matches; it is only
        // shown when locationImportant is true.
        String distText = "";

        boolean useMiles = MyApplication.isPrefEnabled("unitsMiles");
        boolean locationImportant = false;

        // Check for enabled quake areas
        boolean notifyForQuake = false;
        // Quakes with an expected intensity above 1 take precedence over area matches and carry no distance
        // text.
        if (MyApplication.isPrefEnabled("notifyFeltQuakes") && quake.intensity > 1) {
            notifyForQuake = true;
            locationImportant = false;
        } else {
            // The first enabled area that matches wins and the loop breaks, so area order decides
            // which name appears in the text.
            for (QuakeArea area : QuakeArea.all()) {
                if (!area.enabled) continue;
                double minMag = Math.max(AppConstants.minMagnitude(), area.minMagnitude);
                // An unconfirmed quake bypasses the area's magnitude threshold and is matched on
                // distance alone.
                if (minMag <= quake.magnitude || unconfirmed) {
                    double distance = ParseUtils.distanceKm(area.latitude, area.longitude,
                            quake.latitude, quake.longitude);
                    // ParseUtils.distanceKm returns kilometres, so the distance is converted
                    // before it is compared and displayed when miles are selected.
                    if (useMiles)
                        distance /= 1.609344; // km to miles

                    // The area radius is capped at 2000 in miles mode and 3000 in km mode, so a
                    // very large radius cannot reach further than that.
                    if (distance < (useMiles ? Math.min(area.radius(), 2000) : Math.min(area.radius(), 3000))) {
                        notifyForQuake = true;
                        // Produces text such as "42 mi from Home": the rounded distance, the unit
                        // string from ParseUtils.distanceUnit() and the area name.
                        distText = Math.round(distance) + " " + ParseUtils.distanceUnit() + " from " + area.name;
                        locationImportant = true;
                        break;
                    }
                }
            }
        }
        // The world rule only runs when neither the felt rule nor an area matched, and it adds no
        // distance text.
        if (!notifyForQuake) {
            // Confirmed and unconfirmed quakes alike pass on the world magnitude setting.
            if (MyApplication.isPrefEnabled("notifyEarthquakes") &&
                    quake.magnitude >= MyApplication.getDoublePref("notifyMinMagWorld")) {
                notifyForQuake = true;
                locationImportant = false;
            }
        }

        // The local rule uses the quake's own precomputed distance rather than an area centre.
        if (!notifyForQuake && MyApplication.isPrefEnabled("notifyEarthquakesLocal")) {
            double locMin = MyApplication.getDoublePref("notifyMinMagLoc");
            if (quake.magnitude >= locMin || unconfirmed) {
                // A non-positive distance means none was computed for this quake, so the method
                // ends here instead of falling through.
                if (quake.distance <= 0) {
                    return;
                }
                // A max distance of 0 (unset) never enables a notification here; notifyForQuake
                // stays false and the check below returns.
                double maxDist = MyApplication.getIntPrefOrZero("notifyMaxDist");
                if (maxDist > 0) {
                    if (quake.distance > maxDist)
                        return;
                    notifyForQuake = true;
                    locationImportant = true;
                    // quake.distance is divided by the km-to-mile factor for display. Math.round
                    // returns a long, so the text shows a whole number followed by the unit.
                    if (useMiles)
                        distText = Double.toString(Math.round(quake.distance / 1.609344)) + " mi";
                    else
                        distText = Double.toString(Math.round(quake.distance)) + " km";
                }
            }
        }

        // Reached only if no rule (felt, area, world or local) selected the quake.
        if (!notifyForQuake)
            return;

        // Skip if already notified, with exception if status changed or magnitude changed
        long now = System.currentTimeMillis();
        // NotifiedQuakeCache works in whole seconds, so the millisecond clock is rounded to match.
        long nowSeconds = Math.round(now * 0.001);
        // An existing entry means this quake id was notified before; its magnitude, time and
        // status decide below whether an update is worth sending.
        NotifiedQuakeCache.QuakeEntry entry = NotifiedQuakeCache.find(quake.id, nowSeconds, 0);
        double changedMag = 0;
        boolean changedStatus = false;
        double oldMag = 0;
        long oldNotificationTime = 0;
        int oldStatus = 0;
        if (entry != null) {
            oldMag = entry.magnitude;
            oldNotificationTime = entry.notifiedAt;
            oldStatus = entry.status;
        } else if (NotifiedQuakeCache.wasNotified(quake, nowSeconds)) {
            return;
        }
        // A status change means the quake was last notified while unconfirmed and now carries a
        // different positive source. This bypasses the magnitude-change filter below.
        if (oldStatus != 0 && oldStatus == Quake.SOURCE_UNCONFIRMED && quake.sourceId > 0 && quake.sourceId != Quake.SOURCE_UNCONFIRMED)
            changedStatus = true;

        // A repeat notification needs a magnitude shift of at least 0.3 and the notifyMagUpdates
        // preference. For example, if it was notified at 4.5, 4.7 is skipped (0.2), while 4.9
        // proceeds with changedMag 0.4.
        if (oldNotificationTime > 0 && !changedStatus) {
            changedMag = quake.magnitude - oldMag;
            if (Math.abs(changedMag) < 0.3)
                return;
            if (!MyApplication.isPrefEnabled("notifyMagUpdates"))
                return;
        }

        String title;
        String m = MyApplication.getInstance().getString(R.string.word_mag);
        // The 0.15 thresholds only pick the prefix. A repeat reaching here has |changedMag| of at
        // least 0.3 unless its status changed, in which case changedMag stays 0 and the plain or
        // unconfirmed title is used.
        if (changedMag > 0.15)
            title = MyApplication.getInstance().getString(R.string.abbr_change) + ": Mag " + quake.magnitude + " " + m;
        else if (changedMag < -0.15)
            title = MyApplication.getInstance().getString(R.string.abbr_confirmed) + ": Mag " + quake.magnitude + " " + m;
        else if (unconfirmed) {
            title = Quake.describe(MyApplication.getInstance(), quake, false);
        } else
            title = "M" + quake.magnitude + " " + m;

        StringBuilder text = new StringBuilder();

        // Local time for the local time display modes, UTC otherwise, followed by the relative time.
        String timeFmt = (String) DateUtils.getRelativeTimeSpanString(quakeTime, now, 0);
        // The "Unconfirmed: " prefix is stripped from the location so it is not repeated after a
        // title that may already describe the quake as unconfirmed.
        String placeS = quake.location.replace("Unconfirmed: ","");
        title = title + " " + placeS;

        
        if (MyApplication.getIntPrefOrZero("showTimeOfQuakesInListAs") == AppConstants.TIME_FORMAT_LOCAL || MyApplication.getIntPrefOrZero("showTimeOfQuakesInListAs") == AppConstants.TIME_FORMAT_RELATIVE) {
            text.append(ParseUtils.formatLocalTime(quake.time, "HH:mm z"));
        } else {
            text.append(ParseUtils.formatTime(quake.time, "HH:mm z", "UTC", false));
        }
        text.append(" - ")
                .append(timeFmt);
        // Distance text is appended only when an area or the local rule chose the quake. English
        // uses a literal "away"; other languages use the localized string.
        if (locationImportant) {
            if (Locale.getDefault().getLanguage().equals("en")) {
                text.append(" - ")
                        .append(distText)
                        .append(" away");
            } else {
                text.append(" - ")
                        .append(distText)
                        .append(" " + MyApplication.getInstance().getString(R.string.text_away));
            }
        }

        // Posting comes before recording, so the cache entry holds the newly shown magnitude and
        // the current source id. The next update is compared against these, and a later move off
        // the unconfirmed source is detected.
        showQuakeNotification(title, text.toString(), quake);
        NotifiedQuakeCache.record(quake, nowSeconds, quake.sourceId);
    }

    /**
     * Create all required notification channels (Oreo+).
     * Safe to call multiple times -- no-op on Android < O.
     */
    public static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final Context context = MyApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no channels are made and channelsCreated stays false, so
        // initNotifications will try again later.
        if (notificationManager == null) return;

        final Uri defaultAlarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        final Uri defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // Binds the shared context, sounds, audio attributes and manager once, so each channel
        // only needs its id and importance.
        BiConsumer<String, Integer> create = (channelId, importance) ->
                configureChannel(context, defaultNotificationSound, audioAttributes, defaultAlarmSound, notificationManager, channelId, importance);

        create.accept("channel_default", NotificationManager.IMPORTANCE_DEFAULT);
        create.accept("channel_low_priority", NotificationManager.IMPORTANCE_LOW);
        create.accept("channel_tsunamis", NotificationManager.IMPORTANCE_HIGH);

        // The volcano channel exists only in the full version, matching showNotification, which
        // drops volcano news otherwise.
        if (MyApplication.isFullVersion()) {
            create.accept("c_volcanoes", NotificationManager.IMPORTANCE_DEFAULT);
        }

        // Only one quake channel scheme is created: two standard channels, or six per-magnitude
        // channels from c_m2 to c_m7. ChannelIds.forMagnitude is given the same flag so it returns
        // ids from the scheme that exists.
        if (!MyApplication.shouldShowQuakeChannelNotice()) {
            create.accept("c_quakes_std_low", NotificationManager.IMPORTANCE_DEFAULT);
            create.accept("c_quakes_std_high", NotificationManager.IMPORTANCE_HIGH);
        } else {
            create.accept("c_m2", NotificationManager.IMPORTANCE_LOW);
            create.accept("c_m3", NotificationManager.IMPORTANCE_LOW);
            create.accept("c_m4", NotificationManager.IMPORTANCE_DEFAULT);
            create.accept("c_m5", NotificationManager.IMPORTANCE_HIGH);
            create.accept("c_m6", NotificationManager.IMPORTANCE_HIGH);
            create.accept("c_m7", NotificationManager.IMPORTANCE_HIGH);
        }

        // Set only after every channel call, so initNotifications skips this method on later calls
        // within the same process.
        channelsCreated = true;
    }

    /**
     * Disconnects the FCM registration and registers with Pushy when it is in use.
     */
    public static void initPushRegistration() {
        // Mode 0 always runs first and starts RegistrationIntentService with the disconnect extra;
        // the Pushy step follows only if Pushy is enabled or already registered.
        registerWithServices(0);
        if (MyApplication.isPushyEnabled() || me.pushy.sdk.Pushy.isRegistered(MyApplication.getInstance()))
            registerWithServices(1);
    }

    private static void registerWithServices(int mode) {
        if (mode == 1) {
            // Mode 1 does nothing unless the device is already registered with Pushy. The task is
            // started with its flag set to false, while initNotifications uses true.
            if (me.pushy.sdk.Pushy.isRegistered(MyApplication.getInstance()))
                new EqNotifyTask(MyApplication.getInstance(), false).execute();
        } else {
            Intent intent = new Intent(MyApplication.getInstance(), RegistrationIntentService.class);
            intent.putExtra("disconnect", true);
            // startService can throw, for example when the app is not allowed to start a service
            // at that moment; the error is logged and not rethrown.
            try {
                MyApplication.getInstance().startService(intent);
            } catch (Exception e) {
                Logger.error("Err FB " + e);
            }
        }
    }

    /** Enqueue quake data for background processing via WorkManager. */
    public static void enqueueQuakeIngest(Context context, String quakeData) {
        // The raw quake lines travel to EqIngestWorker as the input Data string "quakeData".
        Data input = new Data.Builder()
                .putString("quakeData", quakeData)
                .build();
        androidx.work.OneTimeWorkRequest work = new androidx.work.OneTimeWorkRequest.Builder(EqIngestWorker.class)
                .setInputData(input)
                .addTag("eq_ingest")
                .build();
        // With APPEND_OR_REPLACE, a new batch is chained after any pending "eq_ingest" work so
        // batches are stored in order. If the previous chain has failed or been cancelled, it is
        // replaced instead.
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
                "eq_ingest",
                androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE,
                work);
    }

    public static Uri getNotificationSound() {
        Uri notificationSound;
        // notifySoundType selects the tone: 3 uses the custom URI preference, 2 the ringtone, 1
        // the alarm, and 0 or any other value the default notification tone.
        final int notificationSoundType = MyApplication.getIntPrefOrZero("notifySoundType");
        switch (notificationSoundType) {
            case 3:
                String value = MyApplication.getStringPref("customSound");
                notificationSound = Uri.parse(value);
                if (notificationSound == null) {
                    notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 2:
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                break;
            case 1:
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                break;
            case 0:
            default:
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
        }

        // getDefaultUri may return null when no default is configured, so the notification default
        // is tried last. The result can still be null, which the caller checks.
        if (notificationSound == null) {
            // fallback
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return notificationSound;
    }

    public static long[] vibrationPattern(int magnitude) {
        // Android vibration patterns alternate off and on durations, starting with an initial
        // delay of 0. Below magnitude 3 this gives a single 100 ms buzz; from 3 to 7 the number of
        // 100 ms pulses equals the magnitude, and 7 and above gives 7 pulses.
        long[] pattern = new long[]{0, 100};

        if (magnitude >= 7)
            pattern = new long[]{0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        else if (magnitude >= 6)
            pattern = new long[]{0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        else if (magnitude >= 5)
            pattern = new long[]{0, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        else if (magnitude >= 4)
            pattern = new long[]{0, 100, 100, 100, 100, 100, 100, 100};
        else if (magnitude >= 3)
            pattern = new long[]{0, 100, 100, 100, 100, 100};

        return pattern;
    }

    /**
     * Creates the notification channels and starts the push registrations.
     */
    public static void initNotifications() {
        // On API 33+, defer if notification permission not yet granted
        if (!LocationPermissionActivity.isNotificationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later without notification permission, nothing is set up: no
            // channels and no push registration. A later call after permission is granted does the
            // full setup.
            return;
        }

        // channelsCreated keeps channel creation to once per process.
        if (!channelsCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        // The Pushy task runs with its flag true here, unlike the mode 1 call at the end of this
        // method.
        if (MyApplication.isPushyEnabled())
            new EqNotifyTask(MyApplication.getInstance(), true).execute();

        // Unlike the mode 0 call in registerWithServices, this intent carries no disconnect extra.
        Intent intent = new Intent(MyApplication.getInstance(), RegistrationIntentService.class);
        try {
            MyApplication.getInstance().startService(intent);
        } catch (Exception e) {
            Logger.error("initNotif " + e);
        }

        // When Pushy is switched off but the SDK is still connected or registered, the mode 1 task
        // runs once more.
        if (!MyApplication.isPushyEnabled() && (me.pushy.sdk.Pushy.isConnected() || me.pushy.sdk.Pushy.isRegistered(MyApplication.getInstance())))
            registerWithServices(1);
    }

    private static boolean isMagChannel(String channelId) {
        return "c_m2".equals(channelId) || "c_m3".equals(channelId)
                || "c_m4".equals(channelId) || "c_m5".equals(channelId)
                || "c_m6".equals(channelId) || "c_m7".equals(channelId);
    }

    private static boolean isQuakeStdChannel(String channelId) {
        return "c_quakes_std_low".equals(channelId) || "c_quakes_std_high".equals(channelId);
    }

    private static void configureChannel(Context context, Uri defaultNotificationSound, AudioAttributes audioAttributes, Uri defaultAlarmSound, NotificationManager notificationManager, String channelId, Integer importance) {
        // Ids without ChannelIds metadata are skipped, so no channel is made without a name and
        // description.
        final ChannelIds.ChannelInfo info = ChannelIds.info(channelId);
        if (info == null) return;

        final String name = context.getString(info.nameRes);
        final String description = context.getString(info.descRes);

        final NotificationChannel channel = new NotificationChannel(channelId, name, importance);

        channel.setDescription(description);
        channel.setShowBadge(true);
        // Public lockscreen visibility shows the full content of these alerts on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Default and low-priority channels never vibrate; the low-priority channel is the target
        // used during quiet hours.
        if ("channel_default".equals(channelId)) {
            channel.enableVibration(false);
            channel.setSound(defaultNotificationSound, audioAttributes);
        } else if ("channel_low_priority".equals(channelId)) {
            channel.enableVibration(false);
        } else if ("channel_tsunamis".equals(channelId)) {
            channel.enableVibration(true);
            channel.setSound(defaultAlarmSound, audioAttributes);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
        } else if ("c_volcanoes".equals(channelId)) {
            channel.enableVibration(true);
            // vibrationPattern(1) falls below every threshold, so volcano news gets one 100 ms
            // buzz.
            channel.setVibrationPattern(vibrationPattern(1));
            channel.setSound(defaultNotificationSound, audioAttributes);
        } else if (isMagChannel(channelId)) {
            // Sound and lights scale with the channel's magnitude: alarm tone from 6, notification
            // tone from 4 to 5, no explicit sound for 2 and 3, and red light from 5.
            int mag = magnitudeOfChannel(channelId);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibrationPattern(mag));

            if (mag >= 6) {
                channel.setSound(defaultAlarmSound, audioAttributes);
            } else if (mag >= 4) {
                channel.setSound(defaultNotificationSound, audioAttributes);
            }

            if (mag >= 5) {
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
            }
        } else if (isQuakeStdChannel(channelId)) {
            channel.enableVibration(true);
            // The high standard channel reuses the magnitude 5 pattern (5 pulses); the low one
            // reuses magnitude 2 (one buzz).
            channel.setVibrationPattern(vibrationPattern("c_quakes_std_high".equals(channelId) ? 5 : 2));

            if ("c_quakes_std_high".equals(channelId)) {
                channel.setSound(defaultNotificationSound, audioAttributes);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
            }
        }

        // On Android, creating a channel whose id already exists only updates its name and
        // description; sound, vibration and importance that the user or system already hold are
        // kept.
        notificationManager.createNotificationChannel(channel);
    }

    private static int magnitudeOfChannel(String channelId) {
        if ("c_m7".equals(channelId)) return 7;
        if ("c_m6".equals(channelId)) return 6;
        if ("c_m5".equals(channelId)) return 5;
        if ("c_m4".equals(channelId)) return 4;
        if ("c_m3".equals(channelId)) return 3;
        // Any id other than c_m3 to c_m7 maps to 2. This is only called after isMagChannel has
        // matched.
        return 2;
    }

    public static void showNotification(String title, String text, int type, int id, Long time,
                                        double magnitude, boolean autoCancel, boolean ignoreQuietHours,
                                        String url, Volcano volcano, VolcanoNews news, Quake quake) {
        Intent intent;
        final Context context = MyApplication.getInstance();
        // Without an application instance nothing can be built, so the notification is dropped
        // silently.
        if (context == null) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId;
        Notification.Builder notificationBuilder;
        int color = 0;
        int smallIcon = R.drawable.ic_volcano;

        boolean timeframeAppliesNow;
        boolean quietMode = MyApplication.isPrefEnabled("quietMode");

        // Quiet hours compare whole hours of local time, start inclusive and end exclusive. With
        // sleepAfter 22 and sleepUntil 7 (a window that wraps past midnight), hour 23 and hour 3
        // are quiet but hour 12 is not. Equal start and end values never count as quiet.
        if (quietMode) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int sleepAfter = MyApplication.getIntPrefOrZero("sleepAfter");
            int sleepUntil = MyApplication.getIntPrefOrZero("sleepUntil");

            if (sleepAfter < sleepUntil) {
                timeframeAppliesNow = (sleepAfter <= hour && hour < sleepUntil);
            } else { // 20 - 8 => true
                timeframeAppliesNow = sleepAfter > sleepUntil && (sleepAfter <= hour || hour < sleepUntil);
            }
        } else {
            timeframeAppliesNow = false;
        }

        switch (type) {
            case 0: // eq report
                // Type 0 opens the single-quake screen with the quake id and, when available, a
                // QuakeInfo snapshot.
                intent = new Intent(context, ActivitySingleViewEQ.class);
                intent.putExtra("eqNote", true);
                intent.putExtra("uid", id);
                if (quake != null) {
                    QuakeInfo snapshot = QuakeInfo.fromQuake(quake);
                    if (snapshot != null) {
                        intent.putExtra("snapshot", snapshot);
                    }
                    // Unique action per notification so an older Intent is not reused.
                    intent.setAction("eq_open_" + id + "_" + quake.sourceId);
                }

                smallIcon = R.drawable.ic_volcano;
                channelId = ChannelIds.forMagnitude(magnitude, MyApplication.shouldShowQuakeChannelNotice());
                break;
            case 1: // volc news
                // Volcano news is dropped entirely outside the full version or when the volcano or
                // news item is missing.
                if (!MyApplication.isFullVersion())
                    return;
                intent = new Intent(context, ActivityVolcanoNews.class);
                if (volcano == null || news == null)
                    return;
                VolcanoNewsSnapshot snapshot = VolcanoNewsSnapshot.create(volcano, news);
                intent.putExtra("vNews", true);
                intent.putExtra("newsId", news.id);
                intent.putExtra("volcanoId", volcano.uid);
                intent.putExtra("extra_volcano_news_snapshot", snapshot);

                smallIcon = R.drawable.ic_volcano_rising;
                channelId = ChannelIds.forGroup(NotificationGroup.VOLCANOES);
                break;
            case 2: // single updated eq
                // Type 2 opens the same screen as type 0 but adds no snapshot or unique action.
                intent = new Intent(context, ActivitySingleViewEQ.class);
                intent.putExtra("eqNote", true);
                intent.putExtra("uid", id);
                smallIcon = R.drawable.ic_volcano;
                channelId = ChannelIds.forMagnitude(magnitude, MyApplication.shouldShowQuakeChannelNotice());
                break;
            case 9: // tsunami
                // A tsunami id of 0 opens the alerts list rather than a specific alert.
                intent = new Intent(context, ActivityTsunamiAlerts.class);
                if (id != 0) {
                    intent.putExtra("tsunamiUid", id);
                }
                smallIcon = R.drawable.ic_tsunami_small;
                channelId = ChannelIds.forGroup(NotificationGroup.TSUNAMIS);
                break;
            default: // main
                // Any other type opens the main screen on the general channel; it is the only type
                // that sets an accent color.
                intent = new Intent(context, MainActivity.class);
                color = R.color.primaryDark;
                smallIcon = R.drawable.ic_info;
                channelId = ChannelIds.forGroup(NotificationGroup.GENERAL);
        }

        // A non-empty URL replaces the chosen intent completely, dropping all of its extras, so
        // tapping opens the link in a viewer instead.
        if (url != null && !url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // On O and later, quiet hours move the notification to the low-priority channel. Below O,
        // quiet hours instead skip vibration, lights and sound unless ignoreQuietHours is set.
        if (timeframeAppliesNow) {
            channelId = "channel_low_priority";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = NotificationBuilderCompat.create(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + ": " + text);
            // The color holds a resource id, not an ARGB value, so it is resolved through
            // ContextCompat; 0 means no color. It is only applied on the Oreo branch.
            if (color > 0)
                notificationBuilder.setColor(ContextCompat.getColor(context, color));
        } else {
            notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + ": " + text);
        }
        if (autoCancel) {
            notificationBuilder.setAutoCancel(true);
        }

        // setPriority only affects devices before Oreo; on later versions the channel importance
        // decides.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        if (type == 0) {
            // Only type 0 sets the event time. showQuakeNotification always passes a non-null
            // Long; auto-unboxing a null here would throw.
            notificationBuilder.setWhen(time);
        }

        if (id == 0) {
            // A zero id is replaced by the current time truncated to int, so general notifications
            // without an id do not overwrite each other.
            id = (int) System.currentTimeMillis();
        }
        PendingIntent resultPendingIntent;
        // Tsunami taps go through a TaskStackBuilder, so Back returns through the alerts
        // activity's declared parent stack; other types open only the single activity.
        if (type == 9) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(intent);
            resultPendingIntent = stackBuilder.getPendingIntent(id,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // The notification id doubles as the PendingIntent request code, so each notification
            // id gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when an id
            // is reused, and an explicit mutability flag is required on Android 12 and later.
            resultPendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        notificationBuilder.setContentIntent(resultPendingIntent);

        // Before Oreo there are no channels, so vibration, lights and sound are set here from the
        // user's preferences. Quiet hours suppress them unless ignoreQuietHours is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!timeframeAppliesNow || ignoreQuietHours) {
                if (MyApplication.isPrefEnabled("notifyVibrate")) {
                    long[] pattern;
                    if (type != 1 && type != 9) {
                        // 0, 2
                        int mag = (int) Math.floor(magnitude);
                        pattern = vibrationPattern(mag);
                    } else {
                        pattern = new long[]{0, 300};
                    }
                    notificationBuilder.setVibrate(pattern);
                }

                // red
                if (MyApplication.isPrefEnabled("notifyLights")) {
                    // The red light is on for 700 ms and off for 300 ms.
                    notificationBuilder.setLights(0xFF0000, 700, 300);
                }

                // Configure sound with shared Uri
                if (MyApplication.isPrefEnabled("notifySound")) {
                    Uri notificationSoundUri = getNotificationSound();
                    if (notificationSoundUri != null) {
                        notificationBuilder.setSound(notificationSoundUri);
                    }
                }
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationManager.notify(id, notificationBuilder.build());
            } else {
                // noinspection deprecation
                notificationManager.notify(id, notificationBuilder.build());
            }
        } catch (Exception e) {
            // Retry without sound in case the notification sound was the cause
            notificationBuilder.setSound(null);
            // If the first notify throws, the notification is posted again without sound, under id
            // + 1.
            notificationManager.notify(id + 1, notificationBuilder.build());
        }
    }

    public static void showQuakeNotification(String title, String text, Quake quake) {
        // Quake time is stored in seconds and converted to milliseconds for setWhen. The quake id
        // becomes both the notification id and the request code, so an update to the same quake
        // replaces its earlier notification.
        showNotification(title, text, 0, quake.id, quake.time * 1000L, quake.magnitude, true, false, null, null, null, quake);
    }

    public static void showTsunamiNotification(Context context, String title, String text, int uid, long pubDate, int alertLevel, String url) {
        // Alert level is passed in the magnitude slot and pubDate is converted to milliseconds. A
        // null URL becomes an empty string, which showNotification treats as no link.
        showNotification(title, text, 9, uid, pubDate * 1000, alertLevel, true, false, url != null ? url : "", null, null, null);
    }

    /**
     * Process FCM/Pushy push messages for earthquakes and volcano news.
     *
     * @param data The push notification data map
     */
    public static void handlePushMessage(Map data) {
        // Any exception from either branch is caught and logged at the bottom, so one bad push
        // cannot crash the caller.
        try {
            // Read notification preferences
            boolean showNotifications = MyApplication.isPrefEnabled("showNotifications");

            // Safe null handling for type and transport
            String type = "";
            String transport = "";
            // A null map or missing keys leave type empty, and no case matches, so the method does
            // nothing.
            if (data != null) {
                Object typeObj = data.get("type");
                if (typeObj != null) {
                    type = String.valueOf(typeObj);
                }
                Object transportObj = data.get("transport");
                if (transportObj != null) {
                    transport = String.valueOf(transportObj);
                }
            }

            switch (type) {
                case "eq": {
                    String quakeData = "";
                    Object dataObj = data.get("quakeData");
                    // Only a String payload is accepted; any other object type is treated as
                    // empty.
                    if (dataObj instanceof String) {
                        quakeData = (String) dataObj;
                    }

                    if (!quakeData.isEmpty()) {
                        double latitude = MyApplication.getDoublePref("lastLat");
                        double longitude = MyApplication.getDoublePref("lastLon");

                        // Calculate time window for quake processing
                        int timeWindowSeconds = VolcanoCache.windowSeconds();
                        // Quakes older than VolcanoCache.windowSeconds() before now are still
                        // stored but never notified.
                        long nowSeconds = Math.round(System.currentTimeMillis() / 1000.0D);

                        String[] lines = quakeData.split("\n");
                        StringBuilder newQuakeLines = new StringBuilder();
                        String separator = "";

                        // Each line is marked before it is parsed, so whichever transport delivers
                        // a line first is the only one that handles it. A line the parser rejects
                        // (null) is skipped here and still handed on with the others.
                        for (String line : lines) {
                            // In-memory dedup: skip lines already processed this session.
                            if (ProcessedLineCache.wasProcessed(line)) {
                                continue;
                            }
                            // Marking happens before parsing, so a line that fails to parse is
                            // still recorded and is not retried by the other transport.
                            ProcessedLineCache.markProcessed(line);
                            // Lines are collected for storage whether or not they parse; rejected
                            // lines are skipped only for notification.
                            newQuakeLines.append(separator).append(line);
                            Quake quake = QuakeLineParser.parse(
                                    line, false, 0, 0L, 0L, true, latitude, longitude);
                            separator = "\n";
                            if (quake == null) continue;

                            // Track pushy vs FCM performance
                            if (quake.magnitude >= 3.5 && MyApplication.isPushyEnabled()) {
                                if (transport.equals("pushy")) {
                                    pushyFasterCount++;
                                } else {
                                    fcmFasterCount++;
                                }
                                MyApplication.putIntPref("pushyFaster", pushyFasterCount);
                                MyApplication.putIntPref("fcmFaster", fcmFasterCount);
                            }

                            // Diagnostic log for magnitude 4 and above, including the estimated
                            // intensity and the raw line.
                            if (quake.magnitude >= 4 && quake.type == 0) {
                                Logger.log(1, "N: check " + quake.id + " " + quake.magnitude + " " + quake.location
                                        + " dist " + Math.round(quake.distance)
                                        + " est int " + quake.intensity + "\n" + line);
                            }

                            // Handle notifications if enabled
                            if (showNotifications && quake.time > nowSeconds - timeWindowSeconds) {
                                notifyQuake(quake);
                            }
                            separator = "\n";
                        }

                        // Enqueue quake data for background DB processing
                        String newQuakeLinesStr = newQuakeLines.toString();
                        // Nothing is queued when every line was a duplicate.
                        if (!newQuakeLinesStr.isEmpty()) {
                            enqueueQuakeIngest(MyApplication.getInstance(), newQuakeLinesStr);
                        }
                    }
                    break;
                }

                case "volcanoNews": {
                    // Volcano news is ignored entirely outside the full version, not even stored.
                    if (!MyApplication.isFullVersion())
                        return;

                    // notifyVolcanoType 1 turns volcano news notifications off
                    int notifyVolcanoType = MyApplication.getIntPrefOrZero("notifyVolcanoType");
                    if (notifyVolcanoType == 1) {
                        showNotifications = false;
                    }

                    String encodedData = "";
                    if (data.containsKey("encodedData")) {
                        encodedData = data.get("encodedData").toString();
                    }

                    if (encodedData.isEmpty()) {
                        break;
                    }

                    // In-memory dedup for vNews messages
                    if (ProcessedLineCache.wasProcessed(encodedData)) {
                        // A repeat payload returns before any DB work is done.
                        return;
                    }
                    ProcessedLineCache.markProcessed(encodedData);

                    // Process volcano news and save to DB before showing the notification
                    DatabaseHelper.initialize();
                    // The import runs in batch mode inside a trace named "N"; endTrace in the
                    // finally block closes it even when the import fails.
                    DatabaseHelper.getInstance().setBatchMode(true);
                    try {
                        DatabaseHelper.getInstance().beginTrace("N");

                        BaseBundle vNoteResult = Volcano.importNewsItem(encodedData);
                        // The bundle from importNewsItem supplies the ids used to reload the
                        // stored volcano and news item and the title shown. Missing keys default
                        // to 0 or empty.
                        int lastNewsId = vNoteResult.getInt("newsId", 0);
                        int volcanoId = vNoteResult.getInt("volcanoId", 0);
                        String volNoteTitleText = vNoteResult.getString("title", "");
                        Volcano volcano = Volcano.getByUid(volcanoId);
                        VolcanoNews news = VolcanoNews.getById(lastNewsId);

                        if (volcano != null && news != null) {
                            // Determine if notification should be shown
                            boolean canNotify = false;

                            // Skip news that was already notified and news without a volcano
                            if ((lastNewsId <= 0 || lastNewsId != MyApplication.getIntPrefOrZero("lastNewsUidFromMessage"))
                                    && volcanoId != 0) {
                                // An empty title disables the notification, though the news
                                // remains stored.
                                if (volNoteTitleText.isEmpty()) {
                                    showNotifications = false;
                                }
                                if (volcano.uid == 0) {
                                    Logger.log(1, "prc notif: V uid 0 " + volcanoId);
                                } else if (notifyVolcanoType != 2 || volcano.notify) {
                                    canNotify = showNotifications;
                                }
                            }

                            // Show notification if allowed
                            if (canNotify) {
                                // The news id becomes the notification id and its time is 0L,
                                // which is ignored because only type 0 sets the time. The
                                // preference is updated only after posting.
                                showNotification(volNoteTitleText, vNoteResult.getString("desc", ""),
                                        1, lastNewsId, 0L, 0.0, true, false, "", volcano, news, null);
                                MyApplication.putIntPref("lastNewsUidFromMessage", lastNewsId);
                            }
                        }
                    } catch (SQLiteException e) {
                        // DB and other failures are logged here and not rethrown, so the outer
                        // catch only sees errors from outside this block.
                        Log.e("MyNotifications", "DB error", e);
                    } catch (Throwable e) {
                        Log.e("MyNotifications", "Unexpected error", e);
                    } finally {
                        DatabaseHelper.getInstance().endTrace("MyNotifications");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("NOTIFICATIONS", e.toString(), e);
        }
    }

    /**
     * Process FCM/Pushy push messages for tsunami bulletins.
     * Saves the full bulletin to DB and shows a local notification if enabled.
     *
     * @param tsunamiData JSON string containing a single tsunami bulletin
     * @param context     Application context for showing notifications
     */
    public static void handleTsunamiPush(String tsunamiData, Context context) {
        try {
            // In-memory dedup: skip if this tsunami data was already processed this session.
            if (ProcessedLineCache.wasProcessed(tsunamiData)) {
                // The payload is marked before parsing, so malformed JSON is also never retried in
                // this session.
                return;
            }
            ProcessedLineCache.markProcessed(tsunamiData);

            JSONArray arr = new JSONArray(tsunamiData);
            if (arr.length() == 0) return;

            // Only the first bulletin in the array is used.
            JSONObject one = arr.getJSONObject(0);

            int uid = one.optInt("uid", 0);
            int alertLevel = one.optInt("alertLevel", 0);
            // Bulletins without a positive uid or alert level are ignored and not saved.
            if (uid <= 0 || alertLevel <= 0) return;

            // Extract fields with English fallbacks
            String title = one.optString("title", "");
            String summary = one.optString("summary", "");
            String affectedArea = one.optString("affected_area", "");
            // pubDate defaults to now when missing, and expiry defaults to 2 hours after pubDate.
            // For example, a bulletin published 3 hours ago with no expiry counts as expired and
            // is saved but not shown.
            long nowSecs = (long) Math.floor(System.currentTimeMillis() * 0.001);
            long pubDate = one.optLong("pubDate", nowSecs);
            long expiry = one.optLong("expiry", pubDate + 2 * 3600);

            // Override with localized fields if available
            String lang = LanguageUtils.currentLanguage();
            JSONObject translations = one.optJSONObject("translations");
            // Localized fields replace the English ones only for a non-English language that has a
            // translation entry, and only when each field is non-empty.
            if (!TextUtils.isEmpty(lang) && !lang.equals("en") && translations != null && translations.has(lang)) {
                JSONObject trans = translations.optJSONObject(lang);
                if (trans != null) {
                    String tTitle = trans.optString("brief_title", null);
                    String tSummary = trans.optString("short_summary", null);
                    String tAffectedArea = trans.optString("affected_area", null);

                    if (tTitle != null && !tTitle.isEmpty()) {
                        title = tTitle;
                    }
                    if (tSummary != null && !tSummary.isEmpty()) {
                        summary = tSummary;
                    }
                    if (tAffectedArea != null && !tAffectedArea.isEmpty()) {
                        affectedArea = tAffectedArea;
                    }
                }
            }

            // Save/update to DB
            try {
                // The bulletin is saved before the notification checks, so it is stored even when
                // notifications are off or it has expired. A save failure is logged and does not
                // stop the notification.
                TsunamiAlert.saveFromJson(one);
            } catch (Throwable e) {
                Logger.error("Fail upsert ts JSON fr data push " + e);
            }

            // Show notification if enabled and within expiry
            if (expiry >= nowSecs && MyApplication.isPrefEnabled("notifyTsunamis")) {
                // The minimum alert level defaults to 2, so level 1 bulletins are stored but not
                // shown unless the user lowers it.
                int minLevel = MyApplication.getIntPref("notifyTsunamisMinLevel", 2);
                if (alertLevel >= minLevel) {
                    // Prefer summary over affected_area for notification text
                    String notifText = (summary != null && !summary.isEmpty()) ? summary : affectedArea;
                    if (title == null || title.isEmpty()) {
                        title = context.getString(R.string.lblTsunamiAlerts);
                    }
                    // An empty URL keeps the tap target on the alerts screen for this uid.
                    showTsunamiNotification(context, title, notifText, uid, pubDate, alertLevel, "");
                }
            }
        } catch (JSONException e) {
            // Only JSON parse errors are caught here; other exceptions propagate to the caller.
            Logger.error("err rd ts json " + e);
        }
    }

    /**
     * Reports whether any quake notification source is active: the felt, world or local
     * preference, or at least one enabled area.
     */
    public static boolean hasEnabledNotifications() {
        if (MyApplication.isPrefEnabled("notifyFeltQuakes"))
            return true;

        if (MyApplication.isPrefEnabled("notifyEarthquakes"))
            return true;

        if (MyApplication.isPrefEnabled("notifyEarthquakesLocal"))
            return true;

        QuakeArea[] areas = QuakeArea.all();
        // A null area list counts as no areas rather than failing.
        if (areas != null) {
            for (QuakeArea area : areas) {
                if (area.enabled)
                    return true;
            }
        }

        return false;
    }
}
