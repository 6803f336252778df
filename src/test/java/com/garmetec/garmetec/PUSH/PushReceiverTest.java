/*
 * Sends push messages into the app the way Pushy's broadcast delivers them and checks what comes
 * out in the shadow NotificationManager. Each test first sets preferences, then calls push, which
 * broadcasts a "pushy.me" intent with string extras to this package and idles the main looper so
 * the receiver has run before any assertion. Quake records come from line, and only() insists on
 * exactly one notification. Several tests follow the notification's content intent into the
 * activity it opens and check the screen built from it. Preferences, the notification manager and
 * the "eq_ingest" unique work are shared by all tests.
 */
package com.garmetec.garmetec.PUSH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeArea;
import app.data.QuakeInfo;
import app.data.VolcanoNews;
import app.location.NotificationHelper;

import com.android.billingclient.api.PlayBilling;
import com.garmetec.garmetec.ActivitySingleViewEQ;
import com.garmetec.garmetec.ActivityTsunamiAlerts;
import com.garmetec.garmetec.ActivityVolcanoNews;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.List;

import me.pushy.sdk.receivers.PushyBootReceiver;
import me.pushy.sdk.services.PushyJobService;
import me.pushy.sdk.services.PushySocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as Pushy's broadcast brings them, read back from the notification manager. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;
    private NotificationManager nm;
    /**
     * Seconds since the epoch, taken once per test instance because JUnit 4 builds a new instance
     * for every test. Quake times and tsunami dates are computed from it so that they always lie
     * near the real clock.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        // Every test starts with notifications switched on; the individual alert rules
        // (earthquakes, local, tsunamis, quiet mode) are set only by the tests that need them.
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        MyApplication.putBoolPref("showNotifications", true);
    }

    /** WorkManager starts a worker on the main looper: a batch a test did not wait for stays RUNNING and blocks the next one. */
    @After
    public void tearDown() throws Exception {
        // getResult().get() blocks until the cancel has been applied, so the next test begins with
        // no ingest batch in flight.
        WorkManager.getInstance(app).cancelUniqueWork("eq_ingest").getResult().get();
    }

    /**
     * Extras are given as key, value pairs: extras[0] is a key, extras[1] its value, and so on, so
     * the count must be even or the last key's value lookup runs past the array.
     */
    private void push(String... extras) {
        // setPackage limits delivery of the broadcast to this app's receivers.
        Intent intent = new Intent("pushy.me").setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver
        // and whatever it posts there; the notification exists by the time push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String line(int id, int mag10, double lat, double lon, String place) {
        // One minute in the past, so the quake counts as recent.
        long t = now - 60;
        // Joins the fields with '$': the id first, the time t in two positions, the magnitude in
        // tenths, then latitude, longitude and place, with every other field fixed. Passing 45
        // gives the magnitude the titles below show as M4.5.
        return id + "$0$" + t + "$0$" + t + "$" + mag10 + "$ml$100$1$$" + lat + "$" + lon + "$" + place + "$$GR$0$0$0$0$0";
    }

    private Notification only() {
        // Fails unless exactly one notification has been posted; tests that expect none compare
        // the list size with 0 directly.
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void quakeOverWorldMagnitudeIsPostedAndOpensTheQuake() {
        MyApplication.putBoolPref("notifyEarthquakes", true);
        // Both settings are needed: world quake alerts on, and a minimum of 4.0 that the M4.5
        // quake clears.
        MyApplication.putDoublePref("notifyMinMagWorld", 4.0);
        push("quakeData", line(9001, 45, 35.0, 25.0, "Crete#"));
        Notification n = only();
        assertEquals("M4.5 quake Crete, Greece", title(n));
        // getSavedIntent unwraps the PendingIntent to the Intent it would launch; the quake
        // travels with it as a QuakeInfo parcelable under "snapshot".
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivitySingleViewEQ.class.getName(), open.getComponent().getClassName());
        assertEquals(9001, ((QuakeInfo) open.getParcelableExtra("snapshot")).id);
        // Building the screen from that same intent proves it can show the quake from the snapshot
        // alone; its title drops the word "quake".
        Activity screen = Robolectric.buildActivity(ActivitySingleViewEQ.class, open).setup().get();
        assertEquals("M4.5 Crete, Greece", ((TextView) screen.findViewById(R.id.eq_title)).getText().toString());
    }

    @Test
    public void quakeMeetingNoRulePostsNothing() {
        MyApplication.putBoolPref("notifyEarthquakes", true);
        // With a 6.0 world minimum and no other rule set, the M4.5 Chile quake posts nothing.
        MyApplication.putDoublePref("notifyMinMagWorld", 6.0);
        push("quakeData", line(9002, 45, -20.0, -70.0, "Chile"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // an unconfirmed quake passes on the world magnitude too, whatever its depth
        PlayBilling.setPurchasedForTest(true);
        MyApplication.putBoolPref("notifyUnconfQuakes", true);
        // The replace swaps the field that line fixes at 1 for Quake.SOURCE_UNCONFIRMED; at M6.5
        // the quake also clears the 6.0 world minimum.
        push("quakeData", line(9008, 65, -20.0, -70.0, "Chile").replace("$100$1$$", "$100$" + Quake.SOURCE_UNCONFIRMED + "$$"));
        // The purchase flag goes back off right after the push, so later tests run as an unpaid
        // user; the notification was already posted inside push.
        PlayBilling.setPurchasedForTest(false);
        // Exactly one: the unconfirmed quake, while the first Chile push stayed out.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void nearbyQuakeIsPostedWithItsDistance() {
        // The last known position, which local alerts measure against.
        MyApplication.putDoublePref("lastLat", 48.0);
        MyApplication.putDoublePref("lastLon", 11.0);
        MyApplication.putBoolPref("notifyEarthquakesLocal", true);
        MyApplication.putDoublePref("notifyMinMagLoc", 2.0);
        // the distance the notification screen shows while unset: 25 km
        push("quakeData", line(9003, 30, 48.5, 11.0, "Bavaria"));
        // 48.5 N is half a degree north of the position, about 55.6 km at roughly 111.2 km per
        // degree of latitude, which lies beyond the 25 km, so nothing is posted.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        push("quakeData", line(9007, 30, 48.1, 11.0, "Bavaria"));
        // 48.1 N is a tenth of a degree north, inside the range, and the text ends with the
        // distance to one decimal.
        assertTrue(only().extras.getString(Notification.EXTRA_TEXT).endsWith(" - 11.0 km away"));
    }

    @Test
    public void pushysServicesAndReceiversAreDeclared() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Pushy.listen schedules its job service, which a device runs only when declared with this permission
        assertEquals(JobService.PERMISSION_BIND, pm.getServiceInfo(new ComponentName(app, PushyJobService.class), 0).permission);
        // getServiceInfo throws NameNotFoundException for an undeclared service, so this call
        // alone is the check for the socket service.
        pm.getServiceInfo(new ComponentName(app, PushySocketService.class), 0);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // The first receiver that answers BOOT_COMPLETED for this package must be Pushy's boot
        // receiver.
        assertEquals(PushyBootReceiver.class.getName(), pm.queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
    }

    @Test
    public void quakeInEnabledAreaIsPostedButNotBeyondItsRadius() {
        QuakeArea area = new QuakeArea();
        area.id = 1;
        area.name = "Tokyo";
        area.latitude = 35.7;
        area.longitude = 139.7;
        area.radiusKm = 200;
        // The saved area alone drives this alert; no earthquake preference is set in this test.
        QuakeArea.save(area);
        // 37.9 N is 2.2 degrees, about 245 km, north of the area's centre, outside its 200 km
        // radius.
        push("quakeData", line(9005, 35, 37.9, 139.7, "Far"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // 36.2 N is half a degree north, about 56 km, and the text names the area instead of
        // giving a plain distance.
        push("quakeData", line(9006, 35, 36.2, 139.7, "Near"));
        assertTrue(only().extras.getString(Notification.EXTRA_TEXT).endsWith(" - 56 km from Tokyo away"));
    }

    @Test
    public void repeatIsKeptOutUnlessMagnitudeChangedEnough() {
        MyApplication.putBoolPref("notifyEarthquakes", true);
        MyApplication.putDoublePref("notifyMinMagWorld", 4.0);
        // Allows a repeat of a known quake through when its magnitude has changed enough.
        MyApplication.putBoolPref("notifyMagUpdates", true);
        push("quakeData", line(9004, 45, 60.0, 160.0, "Kamchatka"));
        // Same id 9004 again at M4.6: a change of 0.1 is held back, so the single notification
        // keeps its first title.
        push("quakeData", line(9004, 46, 60.0, 160.0, "Kamchatka"));
        assertEquals("M4.5 quake Kamchatka", title(only()));
        // M5.0 is 0.5 above the first report and comes through as an update, still leaving one
        // notification, which now carries the update title.
        push("quakeData", line(9004, 50, 60.0, 160.0, "Kamchatka"));
        assertEquals("Update: Mag 5.0 quake Kamchatka", title(only()));
    }

    @Test
    public void pushedLinesReachTheIngestWorkerAndAreStored() throws Exception {
        // Three lines in one push with a malformed one in the middle; both good records must still
        // be stored around it.
        push("quakeData", line(9101, 31, 10.0, 10.0, "A") + "\n0$bad\n" + line(9102, 32, 11.0, 11.0, "B"));
        // Storing runs in the "eq_ingest" work, so the test polls up to 100 times, 100 ms apart
        // (about ten seconds), idling the main looper each pass until the last WorkInfo reports a
        // finished state.
        for (int i = 0; i < 100; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("eq_ingest").get();
            if (!infos.isEmpty() && infos.get(infos.size() - 1).getState().isFinished()) break;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // If the loop ran out before the work finished, these lookups fail here.
        assertNotNull(Quake.getById(9101));
        assertNotNull(Quake.getById(9102));
    }

    @Test
    public void volcanoNewsIsStoredAndPosted() {
        ContentValues v = new ContentValues();
        v.put("uid", 501);
        v.put("name", "Etna");
        // The volcano with uid 501 has to exist already; the encoded news record begins with that
        // uid.
        DatabaseHelper.insert("volcanoes", v);
        // Volcano news is identified by type "volcanoNews" and carried in encodedData; 7001 is the
        // news id looked up below.
        push("type", "volcanoNews", "encodedData",
                "501$2$Erupting$7001$Etna eruption$1$" + now + "$Lava flow$orange$https://example.org/etna");
        Notification n = only();
        assertEquals("Etna eruption", title(n));
        assertNotNull(VolcanoNews.getById(7001));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityVolcanoNews.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityVolcanoNews.class, open).setup().get();
        // The screen shows the name from the stored volcano row.
        assertEquals("Etna", ((TextView) screen.findViewById(R.id.vn_volcano)).getText().toString());
    }

    @Test
    public void tsunamiBulletinIsStoredAndPostedFromTheMinimumLevel() {
        MyApplication.putBoolPref("notifyTsunamis", true);
        // The bulletin with alertLevel 1 is not posted, although it is still stored, as the list
        // count below shows.
        push("type", "tsunami_alert", "payload",
                "[{\"uid\":801,\"alertLevel\":1,\"title\":\"Info\",\"summary\":\"No threat\",\"pubDate\":" + now + ",\"expiry\":" + (now + 3600) + "}]");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        push("type", "tsunami_alert", "payload",
                "[{\"uid\":802,\"alertLevel\":3,\"title\":\"Tsunami warning\",\"summary\":\"Waves expected\",\"pubDate\":" + now + ",\"expiry\":" + (now + 3600) + "}]");
        Notification n = only();
        assertEquals("Tsunami warning", title(n));
        // Tsunami bulletins go on a channel of their own.
        assertEquals("channel_tsunamis", n.getChannelId());
        assertEquals(ActivityTsunamiAlerts.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityTsunamiAlerts.class).setup().get();
        // Both stored bulletins appear, 801 included, even though only 802 was posted.
        assertEquals(2, ((ListView) screen.findViewById(R.id.tsunami_list)).getAdapter().getCount());
        // a bulletin past its expiry is not posted
        push("type", "tsunami_alert", "payload",
                "[{\"uid\":803,\"alertLevel\":3,\"title\":\"Old warning\",\"pubDate\":" + (now - 14400) + ",\"expiry\":" + (now - 7200) + "}]");
        // Still one: the bulletin that expired two hours before now added nothing.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void plainMessageIsPostedAndOpensItsUrl() {
        // With no type extra, title, message and url make a plain notification.
        push("title", "Hello", "message", "News for you", "url", "https://example.org/x");
        Notification n = only();
        assertEquals("Hello", title(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tap opens the URL itself as ACTION_VIEW rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/x", open.getDataString());
    }

    @Test
    public void channelsFollowTheSettingAndQuietHoursUseTheLowPriorityOne() {
        MyApplication.putBoolPref("notifyQuakeChannelsStandard", true);
        // With the standard-channel setting on, only the standard channels are created; c_m5 is
        // missing until the setting is off and the channels are created again.
        NotificationHelper.createNotificationChannels();
        assertNotNull(nm.getNotificationChannel("c_quakes_std_high"));
        assertNull(nm.getNotificationChannel("c_m5"));
        MyApplication.putBoolPref("notifyQuakeChannelsStandard", false);
        NotificationHelper.createNotificationChannels();
        assertNotNull(nm.getNotificationChannel("c_m5"));

        MyApplication.putBoolPref("quietMode", true);
        // Quiet hours from 0 to 24 take in every hour of the day, so the message falls inside them
        // whatever the clock says.
        MyApplication.putIntPref("sleepAfter", 0);
        MyApplication.putIntPref("sleepUntil", 24);
        push("message", "Quiet");
        // During quiet hours even a plain message lands on the low-priority channel.
        assertEquals("channel_low_priority", only().getChannelId());
    }

    @Test
    public void initNotificationsWaitsForPermissionThenStartsRegistration() {
        // POST_NOTIFICATIONS is not granted yet, so this call starts no service.
        NotificationHelper.initNotifications();
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.initNotifications();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationHelper.initPushRegistration();
        // initPushRegistration starts a service whose intent carries disconnect set to true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("disconnect", false));
    }
}
