/*
 * Keeps tsunami alerts in the tsunami_alerts table and reads them back. saveFromJson turns one
 * JSON alert into a row, updating the row with the same uid only when the incoming tstamp is
 * newer, and inserting a new row otherwise. getRecent and getByQuakeId query non-deleted rows
 * ordered by pubdate, and fromCursor maps whatever columns a cursor carries onto a TsunamiAlert.
 * getHighestActiveAlert reads only the top alert_level among rows not yet expired, comparing times
 * as Unix seconds held in int.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * Lokal gespeicherter Tsunami-Alarm (Tabelle tsunami_alerts).
 */
public class TsunamiAlert {

    /**
     * Local _id of the row, separate from uid, which identifies the alert in the incoming JSON and
     * is the key saveFromJson matches on.
     */
    public long rowId;
    public int uid;
    /**
     * Version stamp copied from the payload; saveFromJson skips a payload whose tstamp is not
     * greater than the stored one.
     */
    public int tstamp = 0;

    public int type;

    /**
     * Mirrors the deleted column; every save writes 0 there, so saving a deleted alert again makes
     * it visible again.
     */
    public boolean deleted = false;
    public int status;
    public int alertLevel;
    public int msgType;
    public int quakeId;
    public int volcanoId;
    public int pubDate;
    /**
     * Unix seconds; getHighestActiveAlert counts an alert as active only while expiry is later
     * than now.
     */
    public int expiry;
    public String source;
    public String extId;
    public String title;
    public String summary;
    public String affectedArea;
    public String url;
    public String rawMessage;

    /**
     * Returns 0 when nothing is stored (null input, uid missing or not positive, payload not
     * newer, or a failed update), -1 after updating an existing row, and the new row id after an
     * insert that yields a positive id.
     */
    public static int saveFromJson(JSONObject alert) {
        if (alert == null) {
            return 0;
        }
        int uid = alert.optInt("uid", 0);
        if (uid <= 0) {
            return 0;
        }

        // optString with a null fallback yields null for an absent key, which the
        // TextUtils.isEmpty checks below treat like an empty string.
        String extId = alert.optString("extId", null);
        int type = alert.optInt("type", 0);
        int status = alert.optInt("status", 0);
        int tstamp = alert.optInt("tstamp", 0);
        int msgType = alert.optInt("msgType", 0);
        int alertLevel = alert.optInt("alertLevel", 0);
        int quakeId = alert.optInt("quakeId", 0);
        int volcanoId = alert.optInt("volcanoId", 0);
        String source = alert.optString("source", null);
        String title = alert.optString("title", null);
        String summary = alert.optString("summary", null);
        String affectedArea = alert.optString("affected_area", null);
        // as the push handler reads them: a missing pubDate is now, a missing expiry two hours later
        int pubDate = alert.optInt("pubDate", (int) (System.currentTimeMillis() / 1000));
        int expiry = alert.optInt("expiry", pubDate + 2 * 3600);
        String url = alert.optString("url", null);
        String rawMessage = alert.optString("rawMessage", null);

        String where = "uid=" + uid;
        // A non-null cursor is taken to mean a row with this uid exists and sends control down the
        // update path; otherwise a new row is inserted below.
        Cursor cursor = DatabaseHelper.findOne("tsunami_alerts", where);
        if (cursor != null) {
            try {
                int localTstamp = 0;
                int tstampIdx = cursor.getColumnIndex("tstamp");
                if (tstampIdx >= 0) {
                    localTstamp = cursor.getInt(tstampIdx);
                }
                // A payload tstamp of 0 always overwrites; otherwise the stored row must be
                // strictly older. Example: stored 500 and incoming 500 returns 0, while incoming
                // 501 updates.
                if (tstamp > 0 && localTstamp >= tstamp) {
                    return 0;
                }
                // The update targets the row by its _id rather than by uid, so it touches only the
                // row the lookup found.
                long localId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                // Text columns are written only when non-empty, so a payload that omits them keeps
                // the stored text, while the numeric columns are always overwritten, with 0 where
                // the key is absent.
                if (!TextUtils.isEmpty(source)) values.put("src", source);
                if (!TextUtils.isEmpty(extId)) values.put("ext_id", extId);
                values.put("type", type);
                values.put("status", status);
                values.put("msg_type", msgType);
                values.put("alert_level", alertLevel);
                values.put("quakeid", quakeId);
                values.put("volcanoid", volcanoId);
                if (!TextUtils.isEmpty(title)) values.put("title", title);
                if (!TextUtils.isEmpty(summary)) values.put("summary", summary);
                if (!TextUtils.isEmpty(affectedArea)) values.put("affected_area", affectedArea);
                values.put("pubdate", pubDate);
                values.put("expiry", expiry);
                if (!TextUtils.isEmpty(url)) values.put("url", url);
                values.put("tstamp", tstamp);
                // Resetting deleted to 0 makes an updated alert visible again to the queries,
                // which all filter on deleted=0.
                values.put("deleted", 0);
                if (!TextUtils.isEmpty(rawMessage)) values.put("raw_message", rawMessage);
                DatabaseHelper.update("tsunami_alerts", "_id=" + localId, values);
                return -1;
            } catch (Exception e) {
                Log.e("ModelTsunamiAlert", "update failed WHERE " + where, e);
                return 0;
            } finally {
                // Runs on every exit, including the early return for a payload that is not newer.
                DatabaseHelper.closeCursor(cursor);
            }
        }

        // Same column set as the update path, used for a uid not yet stored.
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        if (!TextUtils.isEmpty(source)) values.put("src", source);
        if (!TextUtils.isEmpty(extId)) values.put("ext_id", extId);
        values.put("type", type);
        values.put("status", status);
        values.put("msg_type", msgType);
        values.put("alert_level", alertLevel);
        values.put("quakeid", quakeId);
        values.put("volcanoid", volcanoId);
        if (!TextUtils.isEmpty(title)) values.put("title", title);
        if (!TextUtils.isEmpty(summary)) values.put("summary", summary);
        if (!TextUtils.isEmpty(affectedArea)) values.put("affected_area", affectedArea);
        values.put("pubdate", pubDate);
        values.put("expiry", expiry);
        if (!TextUtils.isEmpty(url)) values.put("url", url);
        values.put("tstamp", tstamp);
        values.put("deleted", 0);
        if (!TextUtils.isEmpty(rawMessage)) values.put("raw_message", rawMessage);
        long id = DatabaseHelper.insert("tsunami_alerts", values);
        return id > 0 ? (int) id : -1;
    }

    /**
     * Returns the cursor still open, so the caller has to close it; rows come newest pubdate
     * first.
     */
    public static Cursor getRecent(int limit) {
        int nowSec = (int) (System.currentTimeMillis() / 1000L);
        // auch Alarme, die seit höchstens 21 Tagen abgelaufen sind
        String where = "deleted=0 AND expiry>" + (nowSec - 1814400);
        // A limit of zero or less falls back to 100 rows.
        int safeLimit = limit > 0 ? limit : 100;
        return DatabaseHelper.select("*", "tsunami_alerts", where, "pubdate DESC", safeLimit, 0, false);
    }

    /**
     * Picks the latest pubdate among non-deleted alerts for the quake; returns null when no cursor
     * comes back or reading it fails.
     */
    public static TsunamiAlert getByQuakeId(int quakeId) {
        String where = "deleted=0 AND quakeid=" + quakeId;
        Cursor cursor = DatabaseHelper.findFirstOrdered("tsunami_alerts", where, "pubdate DESC");
        if (cursor == null) return null;
        try {
            // fromCursor reads whatever row the cursor stands on without moving it.
            return fromCursor(cursor);
        } catch (Exception e) {
            Log.e("ModelTsunamiAlert", "getByQuakeId failed WHERE " + where, e);
            return null;
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
    }

    /**
     * Each column is looked up with getColumnIndex and skipped when absent, so a cursor with fewer
     * columns leaves those fields at their defaults (0, null, false). A null cursor yields an
     * empty alert rather than null.
     */
    public static TsunamiAlert fromCursor(Cursor cursor) {
        TsunamiAlert a = new TsunamiAlert();
        if (cursor == null) return a;

        int idx;
        idx = cursor.getColumnIndex("_id");
        if (idx >= 0) a.rowId = cursor.getLong(idx);
        idx = cursor.getColumnIndex("uid");
        if (idx >= 0) a.uid = cursor.getInt(idx);
        idx = cursor.getColumnIndex("deleted");
        // Any positive stored value counts as deleted.
        if (idx >= 0) a.deleted = cursor.getInt(idx) > 0;
        idx = cursor.getColumnIndex("tstamp");
        if (idx >= 0) a.tstamp = cursor.getInt(idx);
        idx = cursor.getColumnIndex("type");
        if (idx >= 0) a.type = cursor.getInt(idx);
        idx = cursor.getColumnIndex("status");
        if (idx >= 0) a.status = cursor.getInt(idx);
        idx = cursor.getColumnIndex("alert_level");
        if (idx >= 0) a.alertLevel = cursor.getInt(idx);
        idx = cursor.getColumnIndex("msg_type");
        if (idx >= 0) a.msgType = cursor.getInt(idx);
        idx = cursor.getColumnIndex("quakeid");
        if (idx >= 0) a.quakeId = cursor.getInt(idx);
        idx = cursor.getColumnIndex("volcanoid");
        if (idx >= 0) a.volcanoId = cursor.getInt(idx);
        idx = cursor.getColumnIndex("pubdate");
        if (idx >= 0) a.pubDate = cursor.getInt(idx);
        idx = cursor.getColumnIndex("expiry");
        if (idx >= 0) a.expiry = cursor.getInt(idx);
        idx = cursor.getColumnIndex("src");
        if (idx >= 0) a.source = cursor.getString(idx);
        idx = cursor.getColumnIndex("ext_id");
        if (idx >= 0) a.extId = cursor.getString(idx);
        idx = cursor.getColumnIndex("title");
        if (idx >= 0) a.title = cursor.getString(idx);
        idx = cursor.getColumnIndex("summary");
        if (idx >= 0) a.summary = cursor.getString(idx);
        idx = cursor.getColumnIndex("affected_area");
        if (idx >= 0) a.affectedArea = cursor.getString(idx);
        idx = cursor.getColumnIndex("url");
        if (idx >= 0) a.url = cursor.getString(idx);
        idx = cursor.getColumnIndex("raw_message");
        if (idx >= 0) a.rawMessage = cursor.getString(idx);
        return a;
    }

    /**
     * Höchste aktive Tsunami-Alarmstufe (0 = kein aktiver Tsunami-Alarm).
     */
    public static int getHighestActiveAlert() {
        int nowSec = (int) (System.currentTimeMillis() / 1000L);
        // Strictly later than now: an alert whose expiry equals nowSec is already inactive here,
        // though getRecent still lists it.
        String where = "deleted=0 AND expiry>" + nowSec;
        Cursor cursor = DatabaseHelper.select(
                "alert_level",
                "tsunami_alerts",
                where,
                "alert_level DESC, pubdate DESC",
                1,
                0,
                false
        );
        if (cursor == null) return 0;
        try {
            // An empty result means no active alert and yields 0, the same value as a missing
            // column or a failure.
            if (!cursor.moveToFirst()) return 0;
            int idx = cursor.getColumnIndex("alert_level");
            return idx >= 0 ? cursor.getInt(idx) : 0;
        } catch (Exception e) {
            Log.e("ModelTsunamiAlert", "getHighestActiveAlert failed WHERE " + where, e);
            return 0;
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
    }

}
