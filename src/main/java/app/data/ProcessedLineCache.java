/*
 * Remembers raw lines already handled for two hours, keyed by a SHA-256 hex digest of the text, in
 * static memory and in SharedPreferences as a JSON array. byKey holds the latest time and text per
 * key, and order lists keys in marking order, once more each time a line is marked again. Each
 * call under LOCK first prunes expired keys from the front of order, and markProcessed caps order
 * at 1000 and saves the whole list. wasProcessed also compares the stored text, so two lines
 * sharing a key never count as the same.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ProcessedLineCache {

    /**
     * Two hours, or 7200 seconds.
     */
    private static final long RETENTION_SECONDS = 2L * 60L * 60L;
    private static final int MAX_ENTRIES = 1000;
    private static final String PREFS_NAME = "processed_line_cache";
    private static final String KEY_ENTRIES = "entries_v1";

    private static final class CachedLine {
        final long time;
        final String line;

        CachedLine(long time, String line) {
            this.time = time;
            this.line = line;
        }
    }

    private static final Object LOCK = new Object();
    private static final HashMap<String, CachedLine> byKey = new HashMap<>(512);
    /**
     * May list a key more than once; byKey holds only its newest time.
     */
    private static final ArrayDeque<String> order = new ArrayDeque<>(512);

    private static SharedPreferences prefs;
    private static boolean loaded;

    public static void init(Context context) {
        synchronized (LOCK) {
            if (loaded) {
                return;
            }
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            load(now());
            loaded = true;
        }
    }

    /**
     * Null or empty lines are never reported and take no lock.
     */
    public static boolean wasProcessed(String line) {
        if (line == null || line.isEmpty()) {
            return false;
        }
        synchronized (LOCK) {
            ensureLoaded();
            long now = now();
            prune(now);
            String key = hashKey(line);
            CachedLine cached = byKey.get(key);
            if (cached == null) {
                return false;
            }
            // The key stays in order after this removal; prune drops it later because byKey no
            // longer has it.
            if (now - cached.time > RETENTION_SECONDS) {
                byKey.remove(key);
                return false;
            }
            return line.equals(cached.line);
        }
    }

    /**
     * Marking a line again refreshes its time and appends its key once more.
     */
    public static void markProcessed(String line) {
        if (line == null || line.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            ensureLoaded();
            long now = now();
            prune(now);
            String key = hashKey(line);
            byKey.put(key, new CachedLine(now, line));
            order.addLast(key);
            // order.contains scans the whole deque, so each trimmed key costs a pass over up to
            // 1000 keys.
            while (order.size() > MAX_ENTRIES) {
                String removed = order.removeFirst();
                // A line marked again keeps a later slot, and its refreshed entry stays.
                if (!order.contains(removed)) {
                    byKey.remove(removed);
                }
            }
            save(now);
        }
    }

    private static void ensureLoaded() {
        if (!loaded) {
            // Without preferences nothing was loaded, so a later init still loads them.
            loaded = prefs != null;
        }
    }

    /**
     * Keys with no byKey entry are dropped without stopping; the loop ends at the first key within
     * two hours.
     */
    private static void prune(long now) {
        while (!order.isEmpty()) {
            String key = order.peekFirst();
            CachedLine cached = byKey.get(key);
            if (cached == null) {
                order.removeFirst();
                continue;
            }
            if (now - cached.time <= RETENTION_SECONDS) {
                break;
            }
            order.removeFirst();
            byKey.remove(key);
        }
    }

    /**
     * The keys h, t and l must match save. A key in several rows keeps its last row in byKey and
     * gets one slot in order per row. The 1000 cap is not applied here, only at the next
     * markProcessed.
     */
    private static void load(long now) {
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
                String key = object.getString("h");
                long time = object.getLong("t");
                String line = object.getString("l");
                if (now - time > RETENTION_SECONDS) {
                    continue;
                }
                byKey.put(key, new CachedLine(time, line));
                order.addLast(key);
            }
            prune(now);
        } catch (Throwable ignored) {
            // Any error, including one malformed row, discards every loaded entry.
            byKey.clear();
            order.clear();
        }
    }

    /**
     * A key listed twice in order is written twice with the same current data, and load reads both
     * back as slots.
     */
    private static void save(long now) {
        if (prefs == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (String key : order) {
                CachedLine cached = byKey.get(key);
                if (cached == null || now - cached.time > RETENTION_SECONDS) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("h", key);
                object.put("t", cached.time);
                object.put("l", cached.line);
                array.put(object);
            }
            prefs.edit().putString(KEY_ENTRIES, array.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    private static long now() {
        // Rounds to the nearest second.
        return Math.round(System.currentTimeMillis() / 1000.0D);
    }

    /**
     * The 32 digest bytes become 64 lowercase hex digits, and %02x prints a negative byte
     * unsigned, so -1 gives ff. Without SHA-256 the key falls back to the hex of hashCode;
     * wasProcessed still compares the full text.
     */
    private static String hashKey(String line) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(line.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(line.hashCode());
        }
    }
}
