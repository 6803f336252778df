/*
 * Runs one background job picked by the integer "taskId" input. It downloads quake reports, remote
 * settings, a daily seismic level, a server ping or a token activation, and otherwise downloads
 * and parses the quake list. Progress and results go to the optional ResultReceiver from
 * ReceiverHolder, as integer codes with a Bundle. Throttling uses timestamps held in MyApplication
 * fields or preferences, so runs close together return early. An optional "gate_key" input stops
 * two runs sharing the same key from working at once, and retryCount is shared by every instance
 * in the process.
 */
package com.garmetec.garmetec.HTTP;

import common.ErrorCodes;

import app.data.DatabaseHelper;
import app.data.ParseResult;
import app.data.Quake;
import app.data.QuakeDownloadPlanner;
import app.data.QuakeReport;
import app.data.VolcanoCache;

import util.Logger;

import net.HttpClient;
import net.ReceiverHolder;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import java.util.Locale;

public class BackgroundWorker extends Worker {

    /**
     * Static, so it is shared by every worker instance in the process and counts consecutive
     * quake-download retries. It goes back to 0 once a download needs no retry.
     */
    private static int retryCount = 0;
    private boolean failed = false;

    /**
     * Constructor for the BackgroundWorker class.
     */
    public BackgroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @Override
    public Result doWork() {
        // Work with a gate key only runs if that gate can be claimed
        final String gateKey = getInputData().getString("gate_key");
        if (gateKey != null && !gateKey.isEmpty()) {
            // A failed claim means another run holds the gate. Returning success ends this run
            // without WorkManager retrying it.
            if (!MyApplication.claimOneShot(gateKey)) return Result.success();
            try {
                return runTask();
            } finally {
                // The gate is released in finally, so it is freed even when runTask throws or
                // returns early.
                MyApplication.clearOneShot(gateKey);
            }
        } else {
            return runTask();
        }
    }


    private Result runTask() {
        // The database is opened and marked active before any branch, including branches that
        // never touch it.
        DatabaseHelper.ensureOpen();
        DatabaseHelper.getInstance().setActive(true);

        final int taskId = getInputData().getInt("taskId", 0);
        final int uid = getInputData().getInt("uid", 0);
        // Only tasks 6 and 18 count as refreshes. This picks the 20 s throttle below and the
        // refresh flag passed to QuakeDownloadPlanner.
        final boolean isRefresh = (taskId == 6 || taskId == 18);
        // May be null, so every send below is guarded.
        final ResultReceiver receiver = ReceiverHolder.getReceiver();

        Result result = Result.success();
        Bundle bundle = new Bundle();

        // Tasks other than downloading quakes
        if (taskId != 0 &&
                taskId != 6 &&
                taskId != 18 &&
                taskId != 16 &&
                taskId != 17) {
            try {
                // Task to download the earthquake report
                if (taskId == 3 || taskId == 7) {
                    // Throttle
                    long ageMs = System.currentTimeMillis() - MyApplication.getLongPref("lastEQReportDownload");
                    // Task 7, or any non-zero uid, always downloads. Task 3 with uid 0 only
                    // downloads when the last report download is at least 120 s old, or when ageMs
                    // is zero or negative (a stored time at or after now).
                    if (taskId != 3 || uid!=0 ||
                            (ageMs >= 120_000 || ageMs <= 0)) {

                        String url;
                        // The file is chosen by how old the last download is. For example, ageMs
                        // of 3 hours is above 2 h but not above 24 h, so the 1d file is used. Task
                        // 3 with ageMs <= 0 falls through to the 10m file.
                        if (uid!=0) {
                            url = "https://www.volcanoesandearthquakes.com/app/data/eqReportData-" + uid + ".dat";
                        } else if (ageMs > (24L * 3600_000L) || taskId == 7) {
                            url = "https://www.volcanoesandearthquakes.com/app/data/eqReportData.dat";
                        } else if (ageMs > (2L*3600_000L)) {
                            url = "https://www.volcanoesandearthquakes.com/app/data/eqReportData1d.dat";
                        } else if (ageMs > 600_000L) {
                            url = "https://www.volcanoesandearthquakes.com/app/data/eqReportData2h.dat";
                        } else {
                            url = "https://www.volcanoesandearthquakes.com/app/data/eqReportData10m.dat";
                        }

                        boolean success;

                        BaseBundle resp;
                        if (uid == 0) {
                            resp = HttpClient.get(url, 0);
                        } else {
                            // Per-uid reports use HttpClient.getCached instead of a plain get.
                            resp = HttpClient.getCached(url, 600, true);
                        }

                        String response = resp.getString("response");
                        int code = resp.getInt("code", 0);
                        success = (code == 200);
                        if (!success) {
                            // On a non-200 reply the throttle time is not updated, so the next
                            // task 3 run tries again.
                            result = Result.failure();
                        } else {
                            // Save the time of download
                            if (uid==0) MyApplication.putLongPref("lastEQReportDownload", System.currentTimeMillis());
                            QuakeReport.importEqReports(response);
                        }
                    }
                } else if (taskId == 5) {
                    // Loads remote settings. The returned text is '#'-separated fields read by
                    // position.
                    BaseBundle resp = HttpClient.get("https://www.volcanoesandearthquakes.com/app/data/getSettings2-22.php?lang=" + Locale.getDefault().getLanguage() + "&v=" + 469 + (MyApplication.isLiteVersion() ? "&app=AQ" : ""), 1800);
                    if (resp.getInt("code") != 200) {return Result.failure();}

                    String response = resp.getString("response");
                    // Stored before the field count is checked, so even a short reply counts as a
                    // completed load.
                    MyApplication.putLongPref("lastExtSettingsLoad", System.currentTimeMillis());
                    String[] values = response.split("#");
                    // Fewer than 3 fields leaves every setting as it was. Each later field is
                    // applied only when the reply is long enough to contain it.
                    if (values.length<3) {return Result.success();}

                    MyApplication.nativeAdThreshold = ParseUtils.parseInt(values[0]);
                    MyApplication.maxListSize = ParseUtils.parseInt(values[1]);
                    MyApplication.bannerAdChance = ParseUtils.parseInt(values[2]);
                    if (values.length>3) {MyApplication.latestVersion = values[3];}
                    if (values.length > 4) {
                        int days = ParseUtils.parseInt(values[4]);
                        MyApplication.historyDays = days;
                    }
                    if (values.length>5) {MyApplication.languageLevel = ParseUtils.parseInt(values[5]);}
                    // Cast to long before multiplying so large second values do not overflow int.
                    // For example, 300 becomes 300,000 ms.
                    if (values.length>6) {MyApplication.refreshIntervalMs = (long)ParseUtils.parseInt(values[6])*1000L;}
                    if (values.length>7) {
                        // The '§' character in this field stands for a line break.
                        MyApplication.countryCodeFilter = values[7].replace("§","\n").trim();
                    }
                    if (values.length>8) { MyApplication.isNotifyEnabled = values[8].equals("1");}
                    if (values.length>9) { MyApplication.isAdEnabled = values[9].equals("1");}
                    if (values.length>10) { MyApplication.sessionCount = ParseUtils.parseInt(values[10]);}
                    // Fields 11 to 15 are applied only inside their ranges; out-of-range or
                    // unparsable values keep the current setting.
                    if (values.length>11) { final int t = ParseUtils.parseInt(values[11]);if (t>2500 && t<5000) MyApplication.heightLimit = t; }
                    if (values.length>12) { final double v = ParseUtils.parseDouble(values[12]);if (v>0.0 && v<10.0) MyApplication.magLowThreshold = (float)v; }
                    if (values.length>13) { final double v = ParseUtils.parseDouble(values[13]);if (v>5. && v<10.0) MyApplication.magMidThreshold = (float)v; }
                    if (values.length>14) { final double v = ParseUtils.parseDouble(values[14]);if (v>5. && v<10.0) MyApplication.magHighThreshold = (float)v; }
                    if (values.length>15) { final double v = ParseUtils.parseDouble(values[15]);if (v>6. && v<10.0) MyApplication.magMaxThreshold = (float)v; }
                    if (values.length>16) { MyApplication.logLevel = ParseUtils.parseInt(values[16]);  }


                } else if (taskId==13) {
                    long lastWidgetUpdate = MyApplication.lastWidgetUpdate;
                    long now = System.currentTimeMillis();

                    //Do not update more than once every 15 minutes
                    if (lastWidgetUpdate > 0 && (now - lastWidgetUpdate) < 15 * 60 * 1000L) {
                        return Result.success();
                    }
                    BaseBundle resp = HttpClient.get("https://allquakes.com/api/public/getDailySeismiLevel.php", 1800);
                    if (resp.getInt("code") != 200) {return Result.failure();}
                    String response = resp.getString("response");
                    float level = (float) ParseUtils.parseDouble(response);
                    // At 0.0001 or below, neither the level nor the update time changes, so the
                    // next run tries again.
                    if (level>0.0001) {
                        MyApplication.lastWidgetUpdate = System.currentTimeMillis();
                        MyApplication.dailySeismicLevel = level;
                        if (receiver !=null) {
                            // Receiver code 11 tells the listener that a new daily level is
                            // stored.
                            receiver.send(11, null);
                        }
                    }
                } else if (taskId == 14) {
                    final BaseBundle resp;
                    resp = HttpClient.get("https://www.volcanoesandearthquakes.com/ping", 0);
                    // Any status from 200 to 302 inclusive counts as reachable.
                    if (resp.getInt("code")<200 || resp.getInt("code") > 302) {
                        MyApplication.serverReachable = false;
                    } else {
                        MyApplication.serverReachable = true;
                    }
                } else if (taskId == 15) {

                    // Waits 300 ms before activating; an interrupt cuts the wait short and keeps
                    // the interrupt flag set.
                    try { Thread.sleep(300L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    final String tok = getInputData().getString("token");
                    final BaseBundle resp = HttpClient.get(
                            "https://garmetec.com/plugin/upgrade/activateToken.php?userId=" + MyApplication.userAppId + "&token=" + tok,0);
                    if (resp.getInt("code") != 200) {
                        if (receiver != null) {
                            final Bundle payload = new Bundle();
                            payload.putInt("resCode", ErrorCodes.TOKEN_FAILED);
                            receiver.send(1, payload);
                        }
                        return Result.failure();
                    } else {
                        // A 200 reply carries the token expiry in Unix seconds. The token is
                        // stored only if that time is still in the future, and the receiver gets
                        // the raw value either way.
                        final int returnCode = ParseUtils.parseInt(resp.getString("response"));
                        final long expiryMillis = (long) returnCode * 1000L;
                        if (expiryMillis > System.currentTimeMillis()) {
                            MyApplication.userAppToken = tok;
                            MyApplication.putStringPref("user_appToken", tok);
                            MyApplication.appTokenExpiry = returnCode;
                            // The preference holds the expiry in milliseconds, while
                            // appTokenExpiry keeps the value as returned.
                            MyApplication.putLongPref("user_appToken_expiry", (long) returnCode * 1000L);
                        }
                        if (receiver != null) {
                            final Bundle payload = new Bundle();
                            payload.putInt("resCode", returnCode);
                            receiver.send(1, payload);
                        }
                        return Result.success();
                    }
                } else {
                    // Unknown task ids succeed without doing anything.
                    return Result.success();
                }
            } catch (Throwable e) {
                // Only exceptions reach this line; the early returns above skip it.
                result = Result.failure();
            }
        } else {
            //--- Quake download task ---
            try {
                //Throttle
                long lastTime = 0;
                long now = System.currentTimeMillis();
                long diff = 5000;
                // Task 16 uses lastRefreshTime with a 5 s gap. Refresh tasks 6 and 18 use
                // lastQuakeTime with 20 s. Tasks 0 and 17 use lastAlertTime with 5 s.
                if (taskId == 16) {
                    lastTime = MyApplication.lastRefreshTime;
                } else if (isRefresh) {
                    lastTime = MyApplication.lastQuakeTime;
                    diff = 20000;
                } else {
                    lastTime = MyApplication.lastAlertTime;
                }

                if ((now - lastTime) < diff) {
                    // Alert receiver
                    result = Result.success();
                    if (receiver != null) {
                        // A throttled run still sends code 7 with an empty bundle, so the listener
                        // sees the same signal it gets after a finished download.
                        receiver.send(7, bundle);
                    }
                } else {

                    //Throttle
                    if (taskId == 16) {
                        // The throttle time is stamped before the request, so a failed download
                        // still blocks another attempt inside the gap.
                        MyApplication.lastRefreshTime = now;
                    } else if (isRefresh) {
                        MyApplication.lastQuakeTime = now;
                    } else {
                        MyApplication.lastAlertTime = now;
                    }
                    Logger.lastRequestTime = now;

                    //Alert about download
                    if (receiver != null) {
                        receiver.send(0, bundle);
                    }

                    int maxAge = 0;
                    double minMag = 0;

                    if (taskId == 16) {
                        // Task 16 asks for quakes of magnitude 6 and up from the last 366 days
                        // (31,622,400 s). Other tasks use the user's stored age and minimum
                        // magnitude.
                        maxAge = 366 * 24 * 3600;
                        minMag = 6;
                    } else {
                        maxAge = MyApplication.getIntPrefOrZero("maxAge");
                        minMag = MyApplication.getMinMagAllShown();
                    }
                    // Rounds down, so a minMag of 2.5 gives level 2 for the parser.
                    int minLevel = (int) Math.floor(minMag);
                    String url = QuakeDownloadPlanner.urlFor(minMag, maxAge, isRefresh);

                    final BaseBundle resp = HttpClient.get(url, 0);
                    final int code = resp.getInt("code", 0);
                    final String response = resp.getString("response");
                    this.failed = false;

                    if (code != 200) {
                        failed = true;
                        result = Result.failure();

                        //Alert receiver
                        if (receiver != null) {
                            // Status 999 gets its own pair of messages. Any other failure stores
                            // the time of the network error, but only when a receiver exists.
                            if (code == 999) {
                                bundle.putString("err", getApplicationContext().getString(R.string.message_apple_connection));
                                bundle.putString("mes", getApplicationContext().getString(R.string.message_apple_connection2));
                            } else {
                                //Remember when the network error happened
                                MyApplication.putLongPref("lastNetworkErrorTS", System.currentTimeMillis());
                                bundle.putString("mes", getApplicationContext().getString(R.string.message_apple_no_data));
                            }
                            receiver.send(2, bundle);
                        }
                        if (MyApplication.logLevel > 1) {
                            Logger.error("Failure locading quakes: response code " + code);
                        }
                    } else {

                        // Keeps the first 20 characters of the reply for logging.
                        Logger.preview = ParseUtils.safeSubstring(response, 0, 20);
                        if (response != null && !TextUtils.isEmpty(response)) {
                            if (taskId == 18) {
                                //Remove old earthquakes
                                try {
                                    // Task 18 clears all stored earthquakes before parsing so only
                                    // the new list remains. A failed delete is ignored and parsing
                                    // goes on.
                                    DatabaseHelper.delete("earthquakes", "1=1");
                                } catch (Exception e) {
                                }
                            }

                            ParseResult parse = Quake.parseQuakes(response, getApplicationContext(), false, minLevel);
                            // The download is recorded with the planner in Unix seconds right
                            // after parsing, whether or not parsing returned a result.
                            QuakeDownloadPlanner.accept(url, System.currentTimeMillis() / 1000L);
                            MyApplication.quakesParsed = true;


                            if (parse == null) {
                                // A null parse result ends the run successfully, without a volcano
                                // cache refresh or a receiver message.
                                result = Result.success();
                            } else {

                                VolcanoCache.refresh();

                                if (receiver != null) {
                                    if (parse.message != null) {
                                        bundle.putString("mes", parse.message);
                                    }
                                    receiver.send(7, bundle);
                                }
                                final boolean hasPremium = MyApplication.hasPremiumAccess();
                                // Premium users are measured against a separate retention range in
                                // the retry check below.
                                final int retentionRangeSec = hasPremium ? MyApplication.retentionRangePremium : MyApplication.retentionRange;


                                long latestTime = parse.latestTime;

                                // delta is in seconds between now and the newest parsed quake. A
                                // retry needs all of these: the app in the foreground, delta above
                                // retentionRangeSec, fewer than 3 retries, minMag below 5, and
                                // maxAge no more than 7 days (604,800 s).
                                long delta = System.currentTimeMillis() / 1000L - latestTime;
                                boolean retry = MyApplication.isInForeground() && (delta>retentionRangeSec) && retryCount < 3 && minMag < 5 && maxAge <= 7 * 24 * 3600;
                                if (retry) {
                                    failed = true;
                                    //Pause before the retry, longer with each attempt
                                    try {
                                        // Waits toastLengthMs times (retryCount + 1). For example,
                                        // with toastLengthMs 2000 and retryCount 1, the wait is
                                        // 4000 ms.
                                        Thread.sleep((MyApplication.toastLengthMs * (retryCount + 1L)));
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }
                                    // Refresh tasks do not raise the counter, so only non-refresh
                                    // runs count toward the limit of 3.
                                    if (!isRefresh) {
                                        retryCount++;
                                    }
                                    // Asks for a new quake download with uid 0 instead of failing
                                    // this run.
                                    MyApplication.scheduleTaskWithUid(0,0);
                                } else {
                                    retryCount = 0;
                                }
                                result = Result.success();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                if (MyApplication.logLevel > 0) {
                    Logger.error("Error loading quakes " + e);
                }
                // Any exception in the quake branch stores the time of the error and fails the
                // run.
                MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
                result = Result.failure();
            }
        }

        return result;
    }
}
