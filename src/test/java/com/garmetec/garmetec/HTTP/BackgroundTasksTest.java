/*
 * End-to-end Robolectric tests of the background tasks. Before each test, a DataServer serves
 * files from a temporary folder, and the serverAddress pref points HttpClient at it. Most tests
 * write the file a task will fetch at its URL path, trigger the task through MyApplication, and
 * check the database, the prefs and the result codes collected through ReceiverHolder. Worker
 * tasks are awaited with await. Service tasks are run on the test thread by runStartedService.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.data.DatabaseHelper;
import app.data.QuakeDownloadPlanner;
import app.location.NotificationHelper;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.s.DataLoader;
import common.ErrorCodes;
import net.ReceiverHolder;
import stubs.server.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Each task from MyApplication's call, against the stand-in server, to its stored result. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DataServer server;
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> extras = new ArrayList<>();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis() / 1000L;

    @Before
    public void setUp() throws Exception {
        server = DataServer.start(folder.getRoot(), 0);
        // HttpClient keeps each request's path and query but sends it to this address.
        MyApplication.putStringPref("serverAddress", server.address());
        // Reset so that feedPath starts each test from the same planner state.
        QuakeDownloadPlanner.reset(false);
        // This listener is only called when the main looper is idled, so results wait for await or
        // runStartedService.
        ReceiverHolder.getInstance().setListener((code, b) -> { codes.add(code); extras.add(b); });
        DatabaseHelper.ensureOpen();
        MyApplication.lastAlertTime = 0;
    }

    @After
    public void tearDown() {
        // Cleared so that results from later tests don't land in this test's lists.
        ReceiverHolder.getInstance().setListener(null);
        server.stop();
    }

    private void file(String path, String body) throws Exception {
        File f = new File(folder.getRoot(), path);
        // Creates nested folders such as app/data before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private String quakeLine(int uid) {
        // A full feed line whose time stamps are relative to now, so it is recent whenever the
        // test runs. Only the uid varies.
        return uid + "$0$" + now + "$0$" + (now - 600) + "$52$mb$100$1$USGS$38.5$23.1$Crete#$$GR$3$1$10$0$0";
    }

    /** Work runs on WorkManager's threads and reaches the receiver through the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 s and idles the main looper each round, so posted receiver callbacks
        // run. The final idle catches a last result before the assert decides.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Runs the intent that MyApplication handed to startService. */
    private void runStartedService() {
        // Takes the next intent passed to startService, in the order the services were started.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (i.getComponent().getClassName().endsWith("Archive")) {
            // Calling onHandleIntent directly runs the task on the test thread, so it finishes
            // before the asserts.
            Robolectric.buildService(BackgroundServiceArchive.class, i).create().get().onHandleIntent(i);
        } else {
            Robolectric.buildService(BackgroundServiceSilent.class, i).create().get().onHandleIntent(i);
        }
        // Delivers the results the service posted to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String feedPath() throws Exception {
        // Builds the path the feed task will request from the same inputs. It reads the planner
        // state, so its value changes after a download.
        return new URL(QuakeDownloadPlanner.urlFor(MyApplication.getMinMagAllShown(), MyApplication.getIntPrefOrZero("maxAge"), false)).getPath();
    }

    @Test
    public void quakeFeedIsStoredAndReceiverTold() throws Exception {
        file(feedPath(), quakeLine(7100001) + "\n" + quakeLine(7100002));
        MyApplication.sendAction(0, 0);
        // Code 7 arrives after the rows are stored, and code 0 was sent before it.
        await(() -> codes.contains(7));
        assertEquals(0, (int) codes.get(0));
        assertEquals(2, DatabaseHelper.countRows("earthquakes", "uid IN (7100001,7100002)"));
        assertTrue(feedPath().endsWith("-60.dat"));   // the planner knows: next time only the last minute
    }

    @Test
    public void serverErrorReachesReceiverAsError() throws Exception {
        MyApplication.sendAction(0, 0);   // no feed file: 404
        await(() -> codes.contains(2));
        // A 404 reaches the receiver as code 2 with the no-data message in "mes", and the error
        // time is kept in a pref.
        assertEquals(ctx.getString(R.string.message_apple_no_data), extras.get(codes.indexOf(2)).getString("mes"));
        assertTrue(MyApplication.getLongPref("lastNetworkErrorTS") > 0);
    }

    @Test
    public void feltReportsAreStored() throws Exception {
        // Two reports for quake 7100001. The second has latitude 99.0, which is outside ±90, and
        // is not stored.
        file("app/data/eqReportData.dat", "9101$7100001$" + now + "$37.9$23.7$Athens$4$Felt$5.2@9102$7100001$" + now + "$99.0$23.7$Bad$4$x$5.2");
        MyApplication.sendAction(3, 0);
        await(() -> DatabaseHelper.countRows("quake_reports", "uid=9101") == 1);
        assertEquals(0, DatabaseHelper.countRows("quake_reports", "uid=9102"));
        assertTrue(MyApplication.getLongPref("lastEQReportDownload") > 0);
    }

    @Test
    public void settingsAreApplied() throws Exception {
        // '#'-separated settings. The '§' in the country list becomes a newline, and 600 s becomes
        // 600000 ms.
        file("app/data/getSettings2-22.php", "4#250#21#9.9.9#30#1#600#DE§AT#1#0#5#9000#2.5");
        int height = MyApplication.heightLimit;
        MyApplication.sendAction(5, 0);
        await(() -> MyApplication.maxListSize == 250);
        assertEquals(4, MyApplication.nativeAdThreshold);
        assertEquals("DE\nAT", MyApplication.countryCodeFilter);
        assertEquals(600_000L, MyApplication.refreshIntervalMs);
        assertEquals(height, MyApplication.heightLimit);   // 9000 is out of range
        assertEquals(2.5f, MyApplication.magLowThreshold, 0.001f);
    }

    @Test
    public void newsArticlesAreStored() throws Exception {
        // The second article has no category, date or image, and is not stored.
        file("api/news/getLastArticles.php", "{\"articles\":{\"tstamp\":" + now + ",\"range\":1209600,\"results\":["
                + "{\"title\":\"Quake felt in Athens\",\"url\":\"https://news.example.org/a\",\"image\":\"https://news.example.org/a.jpg\","
                + "\"category\":2,\"publishedAt\":\"2024-04-03T01:30:00Z\",\"body\":\"Text\",\"extId\":\"t-1\",\"language\":\"en\"},"
                + "{\"title\":\"No image\",\"url\":\"https://news.example.org/b\",\"extId\":\"t-2\"}]}}");
        // Two languages with a space after the comma, each with its own sync-time pref.
        MyApplication.putStringPref("newsLanguages", "en, de");
        MyApplication.sendAction(23, 0);
        await(() -> codes.contains(9));
        // The source is the URL's host, and the ISO publishedAt string is stored as epoch seconds.
        assertEquals(1, DatabaseHelper.countRows("articles", "foreignid='t-1' AND src='news.example.org' AND time=1712107800"));
        assertEquals(0, DatabaseHelper.countRows("articles", "foreignid='t-2'"));
        // each language keeps its own sync time: the second is not cut to the first one's last 30 s
        assertEquals((int) now, MyApplication.getIntPrefOrZero("articlesUpdatedAtEQ_en"));
        assertEquals((int) now, MyApplication.getIntPrefOrZero("articlesUpdatedAtEQ_de"));
    }

    @Test
    public void archiveDayIsStored() throws Exception {
        // Two good lines and one malformed line; only the two good ones are stored.
        file("app/data/qArchive-2023-2-6.dat", quakeLine(7300001) + "\n" + quakeLine(7300002) + "\nbroken$line");
        // Action 8 with a year, month and day fetches the archive file named with those same
        // numbers.
        MyApplication.sendDateAction(8, 0, 2023, 2, 6, "");
        runStartedService();
        assertEquals(2, DatabaseHelper.countRows("earthquakes_archive", "parentid=0"));
        assertEquals(2, app.data.Quake.filteredCount);   // the count line of the date filter
        assertEquals(1, (int) codes.get(codes.size() - 1));

        // a country's file is merged in, also where the default locale upper-cases i to a dotted İ
        file("app/data/qArchive-2023-2-6-IT.dat", quakeLine(7300003));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            MyApplication.sendDateAction(8, 0, 2023, 2, 6, "it");
            runStartedService();
        } finally {
            // The default locale is restored in finally, so later tests don't run under Turkish
            // rules.
            Locale.setDefault(locale);
        }
        // The IT file adds its one quake to the two already stored.
        assertEquals(3, DatabaseHelper.countRows("earthquakes_archive", "parentid=0"));
    }

    @Test
    public void volcanoesAreLoaded() throws Exception {
        file("app/data/vlDataUpdate.dat", "9104$Kilauea$Shield volcano$Hawaii$United States$19.421$-155.287$1222$1$" + now
                + "$$$$1983-2018$Effusive$Lava lake active");
        file("app/data/vlDataStatus.dat", "103$4$Lava flows$" + now);
        MyApplication.sendAction(2, 0);
        // Action 2 loads the built-in volcano list plus the update file and ends with code 10.
        runStartedService();
        assertEquals(1, DatabaseHelper.countRows("volcanoes", "uid=9104 AND status=1"));
        assertTrue(DatabaseHelper.countRows("volcanoes", "1=1") > 1);   // the built-in list too
        assertEquals(10, (int) codes.get(codes.size() - 1));

        // the built-in list is in: the update task asks the server and keeps the server's status
        MyApplication.sendAction(1, -1);
        runStartedService();
        // Action 1 with -1 applies the status file's 4 to built-in volcano 103 and ends with code
        // 6.
        assertEquals(1, DatabaseHelper.countRows("volcanoes", "uid=103 AND status=4"));
        assertEquals(6, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void deletedEventsAreApplied() throws Exception {
        // Bare rows holding only a uid are enough for the delete task.
        ContentValues q = new ContentValues();
        q.put("uid", 7400001);
        DatabaseHelper.insert("earthquakes", q);
        q.put("uid", 7400002);
        q.put("felt_it", 1);
        DatabaseHelper.insert("earthquakes", q);
        ContentValues r = new ContentValues();
        r.put("uid", 9401);
        DatabaseHelper.insert("quake_reports", r);
        // Entries ending in $1 name quakes and entries ending in $0 name reports, as in
        // StoredDataTest.
        file("app/data/deletedData.dat", "7400001$1@7400002$1@9401$0");
        MyApplication.sendAction(4, 0);
        runStartedService();
        assertEquals(0, DatabaseHelper.countRows("earthquakes", "uid=7400001"));
        assertEquals(1, DatabaseHelper.countRows("earthquakes", "uid=7400002"));   // felt by the user: kept
        assertEquals(0, DatabaseHelper.countRows("quake_reports", "uid=9401"));
    }

    @Test
    public void platesAndFaultsAreLoaded() throws Exception {
        List<Integer> tables = new ArrayList<>();
        // Records which tables report load progress; 8 is PlateLoader's table.
        DataLoader.getInstance().setLoadProgressListener((table, progress) -> tables.add(table));
        // One fault with length 40 and two points. Their midpoint latitude, (38.90 + 38.30) / 2 =
        // 38.60, is checked below.
        file("app/data/faults.dat", "77$1$40$38.90,20.60;38.30,21.80");
        MyApplication.sendAction(19, 0);
        runStartedService();
        DataLoader.getInstance().setLoadProgressListener(null);
        assertTrue(DatabaseHelper.countRows("pboundaries", "type>=25") > 0);
        // Faults with other uids show that the built-in faults were loaded as well.
        assertTrue(DatabaseHelper.countRows("faults", "uid<>77") > 0);
        assertEquals(1, DatabaseHelper.countRows("faults", "uid=77 AND centerlat BETWEEN 38.59 AND 38.61 AND length=40"));
        assertTrue(tables.contains(7) && tables.contains(8));

        // once stored, the built-in plates are not loaded again
        tables.clear();
        DataLoader.getInstance().setLoadProgressListener((table, progress) -> tables.add(table));
        MyApplication.sendAction(19, 0);
        runStartedService();
        DataLoader.getInstance().setLoadProgressListener(null);
        // On the second run, table 8 reports no progress because the plates are already stored.
        assertFalse(tables.contains(8));
    }

    @Test
    public void tokenActivationIsRefused() throws Exception {
        // The worker is queued directly with task 15 and a token. No answer file is written for
        // it.
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                .setInputData(new Data.Builder().putInt("taskId", 15).putString("token", "abc").build()).build());
        await(() -> codes.contains(1));
        // resCode carries TOKEN_FAILED, and the stored token is left empty.
        assertEquals(ErrorCodes.TOKEN_FAILED, extras.get(codes.indexOf(1)).getInt("resCode"));
        assertFalse(MyApplication.hasPremiumAccess());
        assertEquals("", MyApplication.getStringPref("user_appToken"));
    }

    @Test
    public void cleanupKeepsOneRowOfANearDuplicatePair() {
        // Both flags are put back after the run, so later tests don't inherit them.
        MyApplication.lastRunMillis = 0;
        MyApplication.dbReady = true;
        ContentValues q = new ContentValues();
        q.put("uid", 7600001); q.put("mag", 5.0); q.put("time", now - 3600); q.put("sourcename", "USGS");
        DatabaseHelper.insert("earthquakes", q);
        // A second row 2 s later, from another source and 0.2 stronger, makes a near-duplicate
        // pair with the first.
        q.put("uid", 7600002); q.put("mag", 5.2); q.put("time", now - 3598); q.put("sourcename", "EMSC");
        DatabaseHelper.insert("earthquakes", q);
        MyApplication.sendAction(11, 0);
        runStartedService();
        MyApplication.dbReady = false;
        MyApplication.lastRunMillis = 0;
        assertEquals(1, DatabaseHelper.countRows("earthquakes", "uid IN (7600001,7600002)"));
    }

    @Test
    public void pushRegistrationStoresTheUserId() throws Exception {
        // The registration answer is a bare user id.
        file("app/register.php", "4711");
        NotificationHelper.initPushRegistration();   // a disconnect: asked although notifications are off
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The registration service starts a further service, and await waits until that one is
        // queued.
        Robolectric.buildService(RegistrationIntentService.class, i).create().startCommand(0, 1);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Runs the queued service, which stores the user id.
        runStartedService();
        assertEquals(4711, MyApplication.getIntPrefOrZero("userId"));
    }
}
