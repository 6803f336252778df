/*
 * Remembers quakes that a notification was raised for, in static memory and in SharedPreferences
 * as one JSON array, so callers can ask whether a new quake resembles a recent one and can look up
 * what was recorded for an id. All state sits behind LOCK. init loads the stored array once, and
 * each public call first drops entries older than six hours. recent holds entries in recording
 * order and byId maps each id to its latest entry, so trimming recent removes an id from byId only
 * when the trimmed entry is the mapped one.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmetec.garmetec.ParseUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NotifiedQuakeCache {

    /**
     * Six hours, or 21600 seconds: older entries are pruned, skipped on load and not saved, and
     * find uses this when given no positive maximum age.
     */
    private static final long RETENTION_SECONDS = 6L * 60L * 60L;
    /**
     * wasNotified only compares against entries notified within the last 3600 seconds.
     */
    private static final long DUPLICATE_WINDOW_SECONDS = 60L * 60L;
    /**
     * Magnitudes match only when they differ by less than this, so 5.2 against 6.2 is not a match.
     */
    private static final double DUPLICATE_MAGNITUDE_DELTA = 1.0D;
    /**
     * Epicentres more than this many kilometres apart never match.
     */
    private static final double DUPLICATE_DISTANCE_KM = 300.0D;
    /**
     * Cap on the length of recent, kept by dropping the oldest entries in record and in load.
     */
    private static final int MAX_ENTRIES = 1000;
    private static final String PREFS_NAME = "notified_quake_cache";
    private static final String KEY_ENTRIES = "entries_v1";

    /**
     * Snapshot of one notified quake: notifiedAt is the caller's clock in seconds at record time
     * and drives every age check, while time and status are only stored and returned.
     */
    public static final class QuakeEntry {
        public final int id;
        public final long time;
        public final long notifiedAt;
        public final double magnitude;
        public final int status;
        public final double latitude;
        public final double longitude;

        QuakeEntry(int id, long time, long notifiedAt, double magnitude, int status, double latitude, double longitude) {
            this.id = id;
            this.time = time;
            this.notifiedAt = notifiedAt;
            this.magnitude = magnitude;
            this.status = status;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Latest entry per id; older entries for an id recorded again remain only in recent.
     */
    private static final HashMap<Integer, QuakeEntry> byId = new HashMap<>(256);
    /**
     * Oldest first, in recording order; prune and wasNotified rely on notifiedAt rising along it.
     */
    private static final ArrayDeque<QuakeEntry> recent = new ArrayDeque<>(256);

    private static SharedPreferences prefs;
    private static boolean loaded;

    /**
     * Once loaded is set, later calls return at once, even with another context.
     */
    public static void init(Context context) {
        synchronized (LOCK) {
            if (loaded) {
                return;
            }
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            load(nowSeconds());
            loaded = true;
        }
    }

    /**
     * Matching uses magnitude and distance only, not id. Example: an entry of magnitude 5.2
     * recorded 20 minutes ago 100 km away matches a new 4.5 quake, since 0.7 is under 1.0 and 100
     * is within 300.
     */
    public static boolean wasNotified(Quake quake, long nowSeconds) {
        synchronized (LOCK) {
            ensureLoaded();
            prune(nowSeconds);
            // Walks newest first and stops at the first entry older than an hour, because every
            // entry before it is older still.
            for (Iterator<QuakeEntry> it = recent.descendingIterator(); it.hasNext(); ) {
                QuakeEntry entry = it.next();
                long age = nowSeconds - entry.notifiedAt;
                if (age > DUPLICATE_WINDOW_SECONDS) {
                    break;
                }
                if (Math.abs(entry.magnitude - quake.magnitude) >= DUPLICATE_MAGNITUDE_DELTA) {
                    continue;
                }
                if (ParseUtils.distanceKm(entry.latitude, entry.longitude, quake.latitude, quake.longitude) > DUPLICATE_DISTANCE_KM) {
                    continue;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Recording an id again replaces its byId entry and appends a second entry to recent.
     */
    public static void record(Quake quake, long nowSeconds, int status) {
        synchronized (LOCK) {
            ensureLoaded();
            prune(nowSeconds);
            QuakeEntry entry = new QuakeEntry(quake.id, quake.time, nowSeconds, quake.magnitude, status, quake.latitude, quake.longitude);
            byId.put(quake.id, entry);
            recent.addLast(entry);
            // The identity check keeps byId pointing at a newer entry for the same id when only an
            // older copy is trimmed.
            while (recent.size() > MAX_ENTRIES) {
                QuakeEntry removed = recent.removeFirst();
                QuakeEntry current = byId.get(removed.id);
                if (current == removed) {
                    byId.remove(removed.id);
                }
            }
            // Rewrites the whole array on every record; before init, save writes nothing.
            save();
        }
    }

    /**
     * A maxAgeSeconds of zero or less falls back to 21600. A too-old entry leaves byId only and
     * stays in recent, so wasNotified still sees it until prune drops it.
     */
    public static QuakeEntry find(int id, long nowSeconds, int maxAgeSeconds) {
        synchronized (LOCK) {
            ensureLoaded();
            prune(nowSeconds);
            QuakeEntry entry = byId.get(id);
            if (entry == null) {
                return null;
            }
            int maxAge = maxAgeSeconds > 0 ? maxAgeSeconds : (int) RETENTION_SECONDS;
            if (nowSeconds - entry.notifiedAt > maxAge) {
                byId.remove(id);
                return null;
            }
            return entry;
        }
    }

    /**
     * Never reads storage: before init it leaves loaded false, so calls work on memory alone.
     */
    private static void ensureLoaded() {
        if (!loaded || prefs == null) {
            // Without preferences nothing was loaded, so a later init still loads them.
            loaded = prefs != null;
        }
    }

    /**
     * Example: at now 30000, an entry notified at 8000 is 22000 seconds old and is removed; one at
     * 9000 is 21000 seconds old and stops the loop.
     */
    private static void prune(long nowSeconds) {
        while (!recent.isEmpty()) {
            QuakeEntry first = recent.peekFirst();
            if (nowSeconds - first.notifiedAt <= RETENTION_SECONDS) {
                break;
            }
            recent.removeFirst();
            QuakeEntry current = byId.get(first.id);
            if (current == first) {
                byId.remove(first.id);
            }
        }
    }

    /**
     * The keys u, t, n, m, s, la and lo must match those written by save.
     */
    private static void load(long nowSeconds) {
        if (prefs == null) {
            return;
        }
        String raw = prefs.getString(KEY_ENTRIES, null);
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                int id = object.getInt("u");
                long time = object.getLong("t");
                long notifiedAt = object.getLong("n");
                double magnitude = object.getDouble("m");
                int status = object.getInt("s");
                double latitude = object.getDouble("la");
                double longitude = object.getDouble("lo");
                if (nowSeconds - notifiedAt > RETENTION_SECONDS) {
                    continue;
                }
                QuakeEntry entry = new QuakeEntry(id, time, notifiedAt, magnitude, status, latitude, longitude);
                QuakeEntry old = byId.get(id);
                // For an id in several rows, byId keeps the latest notifiedAt, or the first row on
                // a tie, while recent gets every row.
                if (old == null || old.notifiedAt < entry.notifiedAt) {
                    byId.put(id, entry);
                }
                recent.addLast(entry);
            }
            prune(nowSeconds);
            while (recent.size() > MAX_ENTRIES) {
                QuakeEntry removed = recent.removeFirst();
                QuakeEntry current = byId.get(removed.id);
                if (current == removed) {
                    byId.remove(removed.id);
                }
            }
        } catch (Exception ignored) {
            // Any malformed row discards everything loaded, so memory starts empty rather than
            // half filled.
            byId.clear();
            recent.clear();
        }
    }

    /**
     * apply commits in the background; any exception is swallowed and leaves memory unchanged.
     */
    private static void save() {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            long nowSeconds = nowSeconds();
            for (QuakeEntry entry : recent) {
                if (nowSeconds - entry.notifiedAt > RETENTION_SECONDS) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("u", entry.id);
                object.put("t", entry.time);
                object.put("n", entry.notifiedAt);
                object.put("m", entry.magnitude);
                object.put("s", entry.status);
                object.put("la", entry.latitude);
                object.put("lo", entry.longitude);
                array.put(object);
            }
            prefs.edit().putString(KEY_ENTRIES, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static long nowSeconds() {
        // Rounds to the nearest second, so 1500 ms gives 2.
        return Math.round(System.currentTimeMillis() / 1000.0D);
    }
}
