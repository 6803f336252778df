/*
 * Downloads an earthquake archive file for one year, month or day, optionally limited to one
 * country, and imports it into the earthquakes_archive table while reporting progress through the
 * shared ResultReceiver. onHandleIntent checks the task type, builds the file URL from the intent
 * extras, fetches it and passes the body to parseArchive, which clears or merges rows and builds a
 * summary bundle. Receiver codes are 0 for start and downloading, 5 for processing, 1 for success
 * and 2 for errors. The receiver is read again after the download, so later messages go to
 * whichever receiver the holder returns at that point.
 */
package com.garmetec.garmetec.HTTP;

import net.HttpClient;
import net.ReceiverHolder;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import app.data.DatabaseHelper;
import com.garmetec.garmetec.s.EarthquakeStore;

import java.util.Locale;

public final class BackgroundServiceArchive extends IntentService {
    public BackgroundServiceArchive() {
        super("BackgroundServiceArchive");
    }

    /**
     * Returns null only when the body is empty, and a null body throws NullPointerException, which
     * onHandleIntent catches. Any other body returns a bundle, even when no rows were new or
     * updated.
     */
    private Bundle parseArchive(String raw, boolean clearExisting) {
        String message = "";
        if (raw.equals("")) {
            return null;
        } else {
            if (clearExisting) {
                DatabaseHelper.delete("earthquakes_archive", "1=1");
            }

            // The third argument is the opposite of clearExisting, so a country file merges into
            // the table instead of replacing it. counts[0] holds new rows, counts[1] updated rows,
            // and an optional counts[2] holds crdate.
            int[] counts = EarthquakeStore.importArchive(raw, "earthquakes_archive", !clearExisting);
            Bundle bundle = new Bundle();

            int crDate = 0;
            int newCount = counts[0];
            int updateCount = counts[1];
            if (counts.length > 2) {
                crDate = counts[2];
            }

            // Example: 5 new and 0 updated gives "Found 5 new_eq." using the localized strings.
            // With 0 new and 0 updated, no branch matches and "mes" stays empty.
            if (newCount > 0 && updateCount == 0) {
                message = getString(R.string.Found) + " " + Integer.toString(newCount) + " " + getString(R.string.new_eq) + ".";
            } else if (newCount > 0 && updateCount > 0) {
                message = getString(R.string.Found) + " " + Integer.toString(newCount) + " " + getString(R.string.new_and_updated) + " " + Integer.toString(updateCount) + " " + getString(R.string.earthquakes) + ".";
            } else if (newCount == 0 && updateCount > 0) {
                message = getString(R.string.Updated) + " " + Integer.toString(updateCount) + " " + getString(R.string.earthquakes) + ".";
            }

            bundle.putString("mes", message);
            bundle.putInt("crdate", crDate);
            return bundle;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Intent type for archive jobs:
    // type 8 (ARCHIVE) with extra uid 2 (year), 1 (month), otherwise by day
    // extras: year (default 2018), month (default 0), day (default 1), countrycode (optional)

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            DatabaseHelper.ensureOpen();

            ResultReceiver receiver = ReceiverHolder.getReceiver();
            Bundle bundle = new Bundle();

            // Only task 8 is handled. Any other taskId falls through without sending anything to
            // the receiver.
            int taskType = intent.getIntExtra("taskId", 0);
            int timeRangeType = intent.getIntExtra("uid", 0);

            if (taskType == 8) {
                // Missing extras default to year 2018, month 0 and day 1, so a day-range intent
                // with no extras requests qArchive-2018-0-1.
                int year = intent.getIntExtra("year", 2018);
                int month = intent.getIntExtra("month", 0);
                int dayOfMonth = intent.getIntExtra("day", 1);
                String countryCode = intent.getStringExtra("countrycode");
                if (countryCode == null) {
                    countryCode = "";
                }
                // typeKey 0 travels in every bundle that reuses this object, including both error
                // bundles.
                bundle.putInt("typeKey", 0);

                if (!MyApplication.isOnline()) {
                    bundle.putString("err", getString(R.string.error_internet_unavailable));
                    if (receiver != null) {
                        receiver.send(2, bundle);
                    }
                } else {
                    if (receiver != null) {
                        receiver.send(0, Bundle.EMPTY);
                    }

                    // Filename pattern: qArchive-year-month-day[-COUNTRY].dat
                    String baseUrl;
                    // Example: uid 1 with year 2020 and month 3 gives qArchive-2020-3-0, and
                    // countrycode "jp" then makes it qArchive-2020-3-0-JP.dat.
                    if (timeRangeType == 2) {
                        baseUrl = "https://www.volcanoesandearthquakes.com/app/data/qArchive-" + Integer.toString(year) + "-0-0";
                    } else if (timeRangeType == 1) {
                        baseUrl = "https://www.volcanoesandearthquakes.com/app/data/qArchive-" + Integer.toString(year) + "-" + Integer.toString(month) + "-0";
                    } else { // use day
                        baseUrl = "https://www.volcanoesandearthquakes.com/app/data/qArchive-" + Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(dayOfMonth);
                    }

                    // Only an archive without a country replaces the whole table. Country files
                    // add to rows that are already there.
                    boolean clearExisting = true;
                    if (!countryCode.equals("")) {
                        baseUrl += "-" + countryCode.toUpperCase(Locale.ROOT);
                        clearExisting = false;
                    }

                    baseUrl += ".dat";
                    bundle.putString("mes", "...downloading...");
                    if (receiver != null) {
                        receiver.send(0, bundle);
                    }

                    try {
                        // Waits 300 ms before fetching, and an interruption only shortens the
                        // wait.
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                    }
                    Bundle archiveResult = HttpClient.fetch(baseUrl, 0);
                    ResultReceiver receiverLocal = ReceiverHolder.getReceiver();
                    // Any status other than 200, including redirects, counts as a load error.
                    if (archiveResult.getInt("code") != 200) {
                        bundle.putString("err", getString(R.string.eq_load_error));
                        if (receiverLocal != null) {
                            receiverLocal.send(2, bundle);
                        }
                    } else {
                        bundle.putString("mes", "...processing...");
                        if (receiverLocal != null) {
                            receiverLocal.send(5, bundle);
                        }

                        // A non-empty body counts as success. The table is then marked as imported
                        // and code 1 is sent, and the summary bundle from parseArchive is not
                        // forwarded.
                        if (parseArchive(archiveResult.getString("response"), clearExisting) != null) {
                            EarthquakeStore.markImported("earthquakes_archive");
                            if (receiverLocal != null) {
                                receiverLocal.send(1, Bundle.EMPTY);
                            }
                        } else {
                            bundle.putString("err", getString(R.string.eq_load_error));
                            if (receiverLocal != null) {
                                receiverLocal.send(2, bundle);
                            }
                        }
                    }
                }
            }
        } catch (IllegalStateException e2) {
            // Only IllegalStateException and NullPointerException are caught here. Other runtime
            // exceptions leave the method.
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        }
    }
}
