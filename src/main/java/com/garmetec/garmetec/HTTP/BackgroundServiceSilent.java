package com.garmetec.garmetec.HTTP;

import app.data.DatabaseHelper;
import app.data.QuakeReport;
import app.data.Volcano;

import net.HttpClient;
import net.ReceiverHolder;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetec.garmetec.ActivitySettingsNotify;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.ResourceUtils;
import com.garmetec.garmetec.UpdateHelper;
import com.garmetec.garmetec.s.DataLoader;
import com.garmetec.garmetec.s.EarthquakeStore;
import com.garmetec.garmetec.s.FaultLoader;
import com.garmetec.garmetec.s.PlateLoader;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

public class BackgroundServiceSilent extends IntentService {
    public BackgroundServiceSilent() {
        super("BackgroundServiceSilent");
    }

    /**
     * Runs at most once every 10 minutes per process. The timestamp is set before any work, so a
     * run that fails still uses up the slot.
     */
    private void cleanUpEarthquakeData() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - MyApplication.lastRunMillis < 600000) { // 10 min minimum interval between checks
            return;
        }
        MyApplication.lastRunMillis = currentTime;

        // The threshold is floored, so a setting of 4.7 becomes 4.0 and events from 4.0 up are
        // kept.
        double magThreshold = Math.floor(MyApplication.magThreshold());
        // maxAge is in seconds and is never below 172800 (two days).
        int maxAge = Math.max(60 * 60 * 24 * 2, MyApplication.getIntSetting("maxAge")); // keep data for at least two days
        int oldestTime = Math.round(System.currentTimeMillis() / 1000 - maxAge);
        // 31622400 s is 366 days.
        int oldestTimeYear = Math.round(System.currentTimeMillis() / 1000 - 31622400);

        if (MyApplication.dbReady) {
            // Remove nearly duplicate events reported by other sources
            Cursor c = DatabaseHelper.query("*", "earthquakes", "mag>=3.0 AND parentid=0 AND time>" + Math.round(System.currentTimeMillis() / 1000 - 60 * 60 * 24 * 7), "uid ASC", 0);
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                while (count > 0) {
                    EarthquakeStore e = EarthquakeStore.fromCursor(c, false);
                    // A row already removed as another's duplicate removes no others (the cursor still holds it)
                    if (e != null && DatabaseHelper.countRows("earthquakes", "uid=?", String.valueOf(e.uid)) > 0) {
                        DatabaseHelper.delete("earthquakes", "uid!=" + e.uid + " AND parentid=0 AND mag>" + (e.mag - 0.4)
                                + " AND mag<" + (e.mag + 0.4) + " AND time>" + (e.time - 3) + " AND time<" + (e.time + 3) + " AND sourcename!='" + e.src + "'");
                    }
                    count--;
                    c.moveToNext();
                }
            }
            c.close();
            DataLoader.getWriter().flush();
        }

        // Remove old and small events; events of magnitude 6 and above are kept for a year

        String delCrit = "mag>9.5 OR (mag<6 AND time<" + Integer.toString(oldestTimeYear) + ")";
        DatabaseHelper.delete("earthquakes", delCrit);
        DatabaseHelper.delete("quake_reports", delCrit);
        // Events below 6 are dropped when they are under the threshold or older than maxAge,
        // unless marked felt (earthquakes); own reports are kept apart in own_reports. Felt rows are
        // removed only by the 366-day rule.
        DatabaseHelper.delete("earthquakes", "mag<6 AND felt_it=0 AND (mag<" + Double.toString(magThreshold) + " OR time<" + Integer.toString(oldestTime) + ")");
        DatabaseHelper.delete("quake_reports", "mag<6 AND (mag<" + Double.toString(magThreshold) + " OR time<" + Integer.toString(oldestTime) + ")");

        // The cached counts are refreshed after the deletions, so they match the tables.
        EarthquakeStore.parentCount = DatabaseHelper.countRows("earthquakes", "parentid=0");
        int volcanoCount = DatabaseHelper.countRows("volcanoes", "1=1");
        EarthquakeStore.reportCount = DatabaseHelper.countRows("quake_reports", "1=1");

        // Reload
        if (volcanoCount > 3000) {
            DatabaseHelper.delete("volcanoes", "1=1"); // Too many volcanoes: clear them and load the built-in database
            loadVolcanoDatabase();
        }
    }

    private void loadFaults(){
        try {
            String raw = ResourceUtils.readRaw(this, R.raw.faultscombined);
            FaultLoader.load(raw);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void loadPlates(){
        try {
            String raw = ResourceUtils.readRaw(this, R.raw.plates_pb2002);
            PlateLoader.load(raw);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a status line; counts[0] is the number inserted and counts[1] the number updated.
     */
    private String loadVolcanoData(String filename){
        Bundle bundle = HttpClient.fetch(filename, 600);
        if (bundle.getInt("code") != 200) {
            return getString(R.string.volcano_load_error);
        }

        String response = bundle.getString("response");
        int[] counts;
        if (response == null) {
            return getString(R.string.volcano_load_error);
        }

        counts = Volcano.importVolcanoes(response);
        return "updated " + Integer.toString(counts[1]) + " volcanoes and inserted " + Integer.toString(counts[0]) + ".";
    }

    /**
     * Returns the number of rows inserted from the built-in file, or 0 on any exception.
     */
    private int loadVolcanoDatabase(){
        try {
            String raw = ResourceUtils.readRaw(this, R.raw.vldb);
            return Volcano.importVolcanoes(raw)[0];
        } catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * status is the intent's uid. Nothing is fetched unless notifications are enabled, status is
     * 1, or Pushy is in use.
     */
    private void fetchUserId(int status){
        if (!MyApplication.notificationsEnabled() && status != 1 && !MyApplication.usePushy()) {
            return;
        }

        boolean showNotifications = MyApplication.getBoolSetting("showNotifications");
        String url = ActivitySettingsNotify.buildUrl(MyApplication.usePushy() ? MyApplication.pushyUrl : MyApplication.defaultUrl, !showNotifications);

        if (MyApplication.usePushy()) {
            url += "&usePushy=1";
        }

        Bundle result = HttpClient.fetch(url, 0);
        if (result.getInt("code") == 200) {
            String response = result.getString("response");
            int uid = ResourceUtils.parseUserId(response);
            // Ids of 2 or below are ignored. The broadcast is sent only for status 1, and only
            // when the stored id actually changed.
            if (MyApplication.userId != uid && uid > 2) {
                MyApplication.userId = uid;
                MyApplication.putIntSetting("userId", uid);
                if (status == 1) {
                    Intent intent = new Intent("registrationComplete");
                    intent.putExtra("connected", showNotifications);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            int uid = intent.getIntExtra("uid", 0);
            int method = intent.getIntExtra("taskId", 0);

            Bundle bundle = new Bundle();
            String volcanoUpdateFile = "https://www.volcanoesandearthquakes.com/app/data/vlDataUpdate.dat";

            // Intent type:
            // type 11: clean up the earthquake and volcano tables
            // type 1: update volcano database in background
            // type 4: load data for deleted events
            // type 14: request user id from the server
            // type 2: load volcano database from raw resources, then update
            // type 12: update region
            // type 17/18: subscribe/unsubscribe Pushy topic
            // type 19: load plate boundaries and faults

            switch (method) {
                case 11:
                    DatabaseHelper.ensureOpen();
                    cleanUpEarthquakeData();
                    break;
                // Above 5000 rows the table is wiped. With fewer rows than the built-in file holds,
                // the built-in data and the status file are loaded, and the update step is skipped.
                // Otherwise uid 0 is limited to once per 9000000 ms (2.5 hours).
                case 1:
                    DatabaseHelper.ensureOpen();
                    Cursor volcanoCheck = DatabaseHelper.query("_ID", "volcanoes", "1=1", "", 0);
                    int volcanoCount = volcanoCheck.getCount();
                    volcanoCheck.close();
                    DataLoader.getWriter().flush();
                    if (volcanoCount > 5000) {
                        DatabaseHelper.delete("volcanoes", "1=1"); // Too large: delete all
                        volcanoCount = 0;
                    }

                    if (volcanoCount < ResourceUtils.countRecords(this, R.raw.vldb, "@")) {
                        loadVolcanoDatabase();
                        loadVolcanoData("https://www.volcanoesandearthquakes.com/app/data/vlDataStatus.dat");
                        break;
                    } else if(uid == 0 && System.currentTimeMillis() - MyApplication.getLongSetting("lastVolcanoLoad") < 9000000){
                        return;
                    }

                    // A positive uid selects vlData-<uid>.dat. Only uid 0 and -1 stamp
                    // lastVolcanoLoad; other negative uids load the default file without stamping.
                    if (uid > 0) {
                        volcanoUpdateFile = "https://www.volcanoesandearthquakes.com/app/data/vlData-" + Integer.toString(uid) + ".dat";
                    }

                    if (uid == 0 || uid == -1) {
                        MyApplication.putLongSetting("lastVolcanoLoad", System.currentTimeMillis());
                    }

                    loadVolcanoData(volcanoUpdateFile);
                    // The receiver gets code 6 only for uid 0 or below.
                    if (uid <= 0 && ReceiverHolder.getReceiver() != null) {
                        bundle.putString("mes", getString(R.string.updated));
                        ReceiverHolder.getReceiver().send(6, bundle);
                    }
                    break;

                case 2:
                    DatabaseHelper.ensureOpen();
                    Cursor volCheck = DatabaseHelper.query("_ID", "volcanoes", "1=1", "", 0);
                    int volCount = volCheck.getCount();
                    volCheck.close();
                    DataLoader.getWriter().flush();

                    // With fewer rows than the built-in file holds, the built-in data and both server
                    // files are loaded. The receiver always gets code 10 at the end, and code 0
                    // beforehand only when loading.
                    if(volCount < ResourceUtils.countRecords(this, R.raw.vldb, "@")) {
                        // Load built-in volcano database
                        loadVolcanoDatabase();
                        if (ReceiverHolder.getReceiver() != null) {
                            ReceiverHolder.getReceiver().send(0, bundle);
                        }
                        // Load volcano status and updates from the server
                        loadVolcanoData("https://www.volcanoesandearthquakes.com/app/data/vlDataStatus.dat");
                        loadVolcanoData("https://www.volcanoesandearthquakes.com/app/data/vlDataUpdate.dat");
                    }

                    if (ReceiverHolder.getReceiver() != null) {
                        ReceiverHolder.getReceiver().send(10, bundle);
                    }
                    break;
                case 4:
                    // Load list of deleted events
                    if (!MyApplication.isOnline() || System.currentTimeMillis() - MyApplication.getLongSetting("lastDeletedCheck") < 300000) {
                        return;
                    } else {
                        MyApplication.putLongSetting("lastDeletedCheck", System.currentTimeMillis());
                    }
                    Bundle resultDel = HttpClient.fetch("https://www.volcanoesandearthquakes.com/app/data/deletedData.dat", 0);
                    if (resultDel.getInt("code") == 200) {
                        String rawDel = resultDel.getString("response");
                        if (rawDel != null) {
                            // The database is opened only when there is a payload to apply.
                            DatabaseHelper.ensureOpen();
                            QuakeReport.importDeletedData(rawDel);
                        }
                    }
                    break;

                case 14:
                    // Request the user id from the server
                    fetchUserId(uid);
                    break;

                case 12:
                    UpdateHelper.update(MyApplication.getCurrentRegion());
                    break;

                case 17:
                    // Subscribe to Pushy Topic
                    try {
                        Pushy.subscribe(RegistrationIntentService.alertTopic, this);
                        MyApplication.pushySubscribed = true;
                    } catch (PushyException e){
                        e.printStackTrace();
                        // On failure the flag is cleared; in case 18 a failed unsubscribe leaves
                        // the flag unchanged.
                        MyApplication.pushySubscribed = false;
                    }
                    break;

                case 18:
                    // Unsubscribe from Pushy Topic
                    try {
                        Pushy.unsubscribe(RegistrationIntentService.alertTopic, this);
                        MyApplication.pushySubscribed = false;
                    } catch (PushyException e){
                        e.printStackTrace();
                    }
                    break;

                // Load plate boundaries and faults from raw resources if missing, then update faults
                case 19:
                    DatabaseHelper.ensureOpen();

                    Cursor boundCheck = DatabaseHelper.query("_ID", "pboundaries","1=1","",0);
                    int boundNum = boundCheck.getCount();
                    boundCheck.close();

                    // Plates and faults are loaded from raw resources only when their tables hold
                    // fewer rows than the built-in files. The server fault file is then loaded in
                    // either case, and a failed fetch skips the flush.
                    if (boundNum < ResourceUtils.countRecords(this, R.raw.plates_pb2002, "\n")) {
                        loadPlates();
                    }

                    Cursor faultCheck = DatabaseHelper.query("_ID", "faults","1=1","",0);
                    int faultNum = faultCheck.getCount();
                    faultCheck.close();

                    if (faultNum < ResourceUtils.countRecords(this, R.raw.faultscombined, "\n")) {
                        loadFaults();
                    }

                    // Update faults
                    Bundle fRes = HttpClient.fetch("https://www.volcanoesandearthquakes.com/app/data/faults.dat", 0);
                    if (fRes.getInt("code") != 200) {
                        break;
                    }
                    String res = fRes.getString("response");
                    if (res != null) {
                        FaultLoader.load(res);
                    }
                    DataLoader.getWriter().flush();
                    DataLoader.getWriter().flush();
                    break;
            }
        } catch (Exception e) {
            // Any exception is only logged, and no result is sent to the receiver.
            e.printStackTrace();
        }
    }

}
