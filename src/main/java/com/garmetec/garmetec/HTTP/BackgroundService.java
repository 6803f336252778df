/*
 * Handles background download requests for the app, one intent at a time on the IntentService
 * worker thread, choosing a job from the "taskId" extra. Event-list jobs build a request URL from
 * the user's settings, fetch it through HttpRequester, and turn the server's counts into a message
 * with createResultBundle before recording the update time through MyApplication. The report job
 * fetches report data and hands it to ReportParser. Progress and results go to whatever
 * ResultReceiver ReceiverRegistry holds at that moment, using result codes 0 (started), 5
 * (progress), 2 (error), 1 (finished) and 4 (reports for one uid).
 */
package com.garmetec.garmetec.HTTP;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.data.AppInitializer;
import com.garmetec.garmetec.data.ReportParser;
import com.garmetec.garmetec.data.CountParser;

public final class BackgroundService extends IntentService {
    public BackgroundService() {
        super("BackgroundServiceArchive");
    }

    /**
     * Returns null for empty content so callers can treat it as a load error. Otherwise counts[0]
     * is new items, counts[1] is updated items and an optional counts[2] is a creation time in
     * seconds. For example, NEW=3 and OLD=2 give "Found 3 … 2 …." with the string resources filled
     * in. When both counts are zero, "mes" stays empty but the bundle is still returned.
     */
    private Bundle createResultBundle(String myContent) {
        String mes = "";
        if (myContent.equals("")) return null;
        int[] counts = CountParser.parseCounts(myContent);
        Bundle messageBundle = new Bundle();
        int NEW = counts[0];
        int OLD = counts[1];
        int crdate = 0;
        if (counts.length > 2) crdate = counts[2];

        if (NEW > 0 && OLD == 0) mes = getString(R.string.Found) + " " + Integer.toString(NEW) + " " + getString(R.string.new_eq) + ".";
        else if (NEW > 0 && OLD > 0) {
            mes = getString(R.string.Found) + " " + Integer.toString(NEW) + " " + getString(R.string.new_and_updated) + " " + Integer.toString(OLD) + " " + getString(R.string.quakes) + ".";
        } else if (NEW == 0 && OLD > 0) mes = getString(R.string.Updated) + " " + Integer.toString(OLD) + " " + getString(R.string.quakes) + ".";
        messageBundle.putString("mes", mes);
        messageBundle.putInt("crdate", crdate);
        return messageBundle;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        try {
            if (getApplicationContext() == null)
            return;
            // Initialization runs before any settings or registry lookups below, since each job
            // reads them.
            AppInitializer.initialize();

            ResultReceiver receiver = ReceiverRegistry.getReceiver();

            Bundle mBundle = new Bundle();
            int taskId = intent.getIntExtra("taskId", 0);
            int uid = intent.getIntExtra("uid", 0);
            // Unknown task ids fall through to default and do nothing.
            switch (taskId) {
                case 0:
                case 6:
                    boolean isLoad = true;
                    // Tasks 0 and 6 share the whole flow and differ only in the isLoad flag passed
                    // to buildUrl.
                    if (taskId == 6)
                        isLoad = false;
                    mBundle.putInt("typeKey", 0);
                    if (!MyApplication.hasNetwork()) {
                        mBundle.putString("error", getString(R.string.error_internet_unavailable));
                        if (receiver != null) receiver.send(2, mBundle);
                        return;
                    }

                    // Code 0 tells the receiver that a load has started, before any settings are
                    // read or a request is made.
                    if (receiver != null) receiver.send(0, Bundle.EMPTY);
                    boolean recent = MyApplication.isRecentOnly();
                    int age = MyApplication.getIntSetting("maxAge");
                    double minMag = MyApplication.getMinMagnitude();
                    String requestUrl = MyApplication.buildUrl(minMag, age, recent, isLoad);
                    long currentTime = System.currentTimeMillis();
                    mBundle.putString("mes", "...downloading...");
                    if (receiver != null) receiver.send(5, mBundle);
                    Bundle serverResponse = HttpRequester.request(requestUrl);
                    // The receiver is fetched again because the download blocks, and the
                    // registered receiver may have changed meanwhile.
                    receiver = ReceiverRegistry.getReceiver();
                    if (serverResponse.getInt("code") != 200) {
                        mBundle.putString("error", getString(R.string.eq_load_error));
                        if (receiver != null) receiver.send(2, mBundle);
                        return;
                    }
                    mBundle.putString("mes", "...processing...");
                    if (receiver != null) receiver.send(5, mBundle);
                    String result = serverResponse.getString("response");
                    Bundle parsedContent = createResultBundle(result);

                    if (parsedContent == null) {
                        mBundle.putString("error", getString(R.string.eq_load_error));
                        if (receiver != null) receiver.send(2, mBundle);
                        return;
                    }

                    // crdate is in seconds; multiplying by 1000L forces long arithmetic, so large
                    // second counts do not overflow int when converted to milliseconds. A missing
                    // or zero crdate falls back to the time captured just before the request.
                    long dbdate = parsedContent.getInt("crdate", 0) * 1000L;
                    if (dbdate == 0L) {
                        dbdate = currentTime;
                    }
                    MyApplication.saveLastUpdate(dbdate, minMag, age, recent);

                    mBundle.putString("mes", parsedContent.getString("mes"));
                    if (receiver != null)
                        receiver.send(1, mBundle);
                    break;
                case 3: {
                    // Unlike tasks 0 and 6, this job fails silently: it sends nothing when the
                    // network, request or throttle check stops it.
                    if (!MyApplication.hasNetwork()) {
                        return;
                    }
                    long current = System.currentTimeMillis();
                    double timeFromLastEQreportDataDownload = current - MyApplication.getDoubleValue("lastEQReportDownload");
                    // Only the uid 0 request is throttled; requests for a specific uid always
                    // proceed.
                    if (uid == 0 && timeFromLastEQreportDataDownload < 5 * 60 * 1000)
                        return;  // limit an updating of the eqReportData to once per five minutes
                    String url;
                    if (uid == 0) {
                        // Longer gaps since the last successful download select a different file.
                        // For example, 3 hours elapsed exceeds 2 hours but not 24 hours, so the
                        // second address is used.
                        if (timeFromLastEQreportDataDownload > 24 * 3600 * 1000)
                            url = "https://www.quakedata.example/app/data/eqReportData.dat";
                        else if (timeFromLastEQreportDataDownload > 2 * 3600 * 1000)
                            url = "https://www.quakedata.example/app/data/eqReportData1d.dat";
                        else if (timeFromLastEQreportDataDownload > 10 * 60 * 1000)
                            url = "https://www.quakedata.example/app/data/eqReportData2h.dat";
                        else
                            url = "https://www.quakedata.example/app/data/eqReportData10m.dat";
                    } else
                        url = "https://www.quakedata.example/app/data/" + "eqReportData" + "-" + uid + ".dat";
                    Bundle response;
                    if (uid == 0)
                        response = HttpRequester.request(url);
                    else
                        response = HttpRequester.requestWithCache(url, 3600, true);

                    String responseContent = response.getString("response");
                    if (response.getInt("code", 0) != 200) {
                        return;
                    }
                    // The throttle timestamp is updated only after a 200 response, so failed
                    // downloads are retried on the next call.
                    if (uid == 0)
                        MyApplication.putLong("lastEQReportDownload", System.currentTimeMillis());
                    int parsedReports = ReportParser.parse(responseContent);
                    ResultReceiver aReceiver = ReceiverRegistry.getReceiver();
                    // Only uid-specific requests report back, with code 4 carrying the parsed
                    // report count and the uid.
                    if (uid > 0 && aReceiver != null) {
                        mBundle.putString("mes", parsedReports + " reports downloaded");
                        mBundle.putInt("uidValue", uid);
                        aReceiver.send(4, mBundle);
                    }
                    break;
                }
                case 7: {
                    if (!MyApplication.hasNetwork()) {
                        return;
                    }

                    // This refresh uses the "minMagAllShown" setting instead of getMinMagnitude,
                    // always passes true for isLoad, and sends only the final code 1 message, with
                    // no start, progress or error codes.
                    int ageValue = MyApplication.getIntSetting("maxAge");
                    double minMagValue = MyApplication.getDoubleSetting("minMagAllShown");
                    boolean recentOnlyFlag = MyApplication.isRecentOnly();
                    long time = System.currentTimeMillis();
                    String url2 = MyApplication.buildUrl(minMagValue, ageValue, recentOnlyFlag, true);
                    Bundle httpResponseAllLatestData = HttpRequester.request(url2);
                    if (httpResponseAllLatestData.getInt("code") != 200) {
                        return;
                    }
                    String serverResponseContentAllLatestData = httpResponseAllLatestData.getString("response");
                    Bundle parsedContentAllLatestData = createResultBundle(serverResponseContentAllLatestData);
                    if (parsedContentAllLatestData == null) return;
                    long dbdateAllLatestData = parsedContentAllLatestData.getInt("crdate", 0) * 1000L;
                    if (dbdateAllLatestData == 0L) dbdateAllLatestData = time;
                    MyApplication.saveLastUpdate(dbdateAllLatestData, minMagValue, ageValue, recentOnlyFlag);
                    mBundle.putString("mes", parsedContentAllLatestData.getString("mes"));
                    ResultReceiver receiver1 = ReceiverRegistry.getReceiver();
                    if (receiver1 != null) {
                        receiver1.send(1, mBundle);
                    }
                    break;
                }
                default:
                    break;
            }

        } catch (IllegalStateException ex) {
            // Either exception ends the current job with only a stack trace; no error code is sent
            // to the receiver.
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
