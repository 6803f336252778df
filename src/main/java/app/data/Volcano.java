/*
 * Stores volcanoes and their status in the volcanoes table and imports them from a text feed whose
 * rows are split on '@' and fields on '$'. importVolcanoes walks the rows, decides by field count
 * whether a row is a full volcano record, a bare status update or a news item, and passes it to
 * save, VolcanoNews.save and updateStatus. save and updateStatus both treat the mod column as a
 * version, so older data is dropped. Status and notify changes are also written into the shared
 * VolcanoCache.volcanoes entries, and MyApplication.volcanoesChanged is raised when the import
 * adds or changes volcanoes or a status update finds no cached entry.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import java.util.ArrayList;
import java.util.List;

public class Volcano {

    /**
     * Counts rows inserted by save across all calls; no method in this class resets it.
     */
    public static int insertCount;

    public int uid;
    public String name;
    public double lat, lon, alt;
    public String description;
    public String country;
    public String region;
    /**
     * Set from System.currentTimeMillis, so in milliseconds, when a row is inserted or receives a
     * new description.
     */
    public long tstamp;
    /**
     * mod is the version compared against stored data in save and updateStatus.
     */
    public int mod, status;
    public boolean notify;
    public String img, imgCaption, eruptions, eruptionStyle, url;
    public String volcanoType;
    public String statusDescriptive;



    /**
     * Speichert den Vulkan in der DB (neu oder als Update).
     *
     * @return uid bei neuem Eintrag, -1 bei Update, sonst 0
     */
    private static int save(Volcano volcano) {
        // checks

        if (volcano == null || volcano.uid == 0)

            return 0;



        int storedMod = 0;

        String where = "uid=" + volcano.uid;

        // A non-null cursor is treated as an existing row for this uid; mod is read from it
        // without moving the cursor first.
        Cursor cursor = DatabaseHelper.select("mod",
                "volcanoes",
                where,
                "",
                1,
                0,
                true);

        if (cursor != null) {
            try {
                storedMod = cursor.getInt(cursor.getColumnIndexOrThrow("mod"));

                // Skips the write when nothing new can come: no description and a stored mod at
                // least as high. Example: stored mod 7 and incoming 7 with an empty description
                // returns 0, while a non-empty description updates even with an older mod.
                if (volcano.description.isEmpty() && storedMod >= volcano.mod)
                    return 0;

                ContentValues values = new ContentValues();
                values.put("status", volcano.status);

                if (!volcano.name.isEmpty()) values.put("name", volcano.name);
                if (!volcano.volcanoType.isEmpty()) values.put("volcanotype", volcano.volcanoType);
                values.put("mod", volcano.mod);
                // Zero coordinates count as missing, so an update keeps the stored position
                // instead of writing 0.
                if (volcano.lat != 0) values.put("lat", volcano.lat);
                if (volcano.lon != 0) values.put("lon", volcano.lon);
                if (volcano.alt != 0) values.put("alt", volcano.alt);

                if (!volcano.description.isEmpty()) {
                    // mit neuer Description auch neuen tstamp speichern
                    values.put("description", volcano.description);
                    values.put("tstamp", System.currentTimeMillis());
                }
                if (!volcano.country.isEmpty()) values.put("country", volcano.country);
                if (!volcano.eruptions.isEmpty()) values.put("eruptions", volcano.eruptions);
                if (!volcano.eruptionStyle.isEmpty())
                    values.put("eruptionstyle", volcano.eruptionStyle);
                if (!volcano.img.isEmpty()) values.put("img", volcano.img);
                if (!volcano.imgCaption.isEmpty()) values.put("imgcaption", volcano.imgCaption);
                if (!volcano.url.isEmpty()) values.put("url", volcano.url);
                // Normalized to empty so the isEmpty test below cannot fail on null.
                if (volcano.statusDescriptive == null) volcano.statusDescriptive = "";
                if (!volcano.statusDescriptive.isEmpty())
                    values.put("status_descriptive", volcano.statusDescriptive);


                where = "uid=" + volcano.uid;
                DatabaseHelper.update("volcanoes", where, values);

                // -1 marks an update for the changed counter in importVolcanoes.
                return -1;

            } finally {
                // Auch bei return-Statements wird der finally-Block ausgeführt
                DatabaseHelper.closeCursor(cursor);
            }
        } else {

            ContentValues values = new ContentValues();
            values.put("uid", volcano.uid);
            values.put("tstamp", System.currentTimeMillis());
            // A new volcano starts with notifications off; setNotify changes this later.
            values.put("notify", 0);
            values.put("name", volcano.name);
            values.put("volcanotype", volcano.volcanoType);
            values.put("mod", volcano.mod);
            values.put("status", volcano.status);
            values.put("lat", volcano.lat);
            values.put("lon", volcano.lon);
            values.put("alt", volcano.alt);
            values.put("description", volcano.description);
            values.put("country", volcano.country);
            values.put("eruptions", volcano.eruptions);
            values.put("eruptionstyle", volcano.eruptionStyle);
            values.put("img", volcano.img);
            values.put("imgcaption", volcano.imgCaption);
            values.put("url", volcano.url);
            values.put("status_descriptive", volcano.statusDescriptive);

            // A volcano without both a non-zero lat and a non-zero lon is not inserted, and 0 is
            // returned, so importVolcanoes counts it as neither added nor changed.
            if (volcano.lat != 0 && volcano.lon != 0) {
                DatabaseHelper.insert("volcanoes", values);
                insertCount++;
                if (DatabaseHelper.getInstance().listener != null) DatabaseHelper.getInstance().listener.onChanged(1, 0);
            }
            return volcano.lat != 0 && volcano.lon != 0 ? volcano.uid : 0;

        }

    }

    /**
     * Volcano read by Uid
     *
     * @return volcano if exists else null
     */
    public static Volcano getByUid(int uid) {
        String where = "uid=" + uid;
        // fromCursor reads every column with getColumnIndexOrThrow, so the cursor must carry the
        // full row.
        Cursor cursor = DatabaseHelper.findOne("volcanoes", where);
        if (cursor != null) {
            try {
                return Volcano.fromCursor(cursor);
            } finally {
                DatabaseHelper.closeCursor(cursor);
            }
        } else return null;
    }

    /**
     * News for Volcano read by Uid
     *
     * @return news object if exists else null
     */
    public static VolcanoNews getNewsForVolcano(int volcanoId) {
        String where = "volcanoid=" + volcanoId;
        String order = "time DESC"; // just get latest

        // Ordered newest time first, and only that one row is read.
        Cursor cursor = DatabaseHelper.findFirstOrdered("news", where, order);
        if (cursor != null) {
            try {
                return VolcanoNews.fromCursor(cursor);
            } finally {
                DatabaseHelper.closeCursor(cursor);
            }
        } else return null;
    }

    /**
     * Liefert den Text nach dem Doppelpunkt, sonst einen leeren String.
     */
    public static String parseValue(String str) {

        // Example: 'Etna: Orange' gives 'Orange'; 'A: B: C' has three parts and gives an empty
        // string, as does 'Etna:', because split drops the trailing empty part.
        String[] strPartsArray = str.split(":");
        if (strPartsArray.length == 2) {
            return strPartsArray[1].trim();
        } else {
            return "";
        }

    }

    /**
     * A null cursor gives a Volcano whose fields keep their defaults.
     */
    public static Volcano fromCursor(Cursor cursor) {
        Volcano vol = new Volcano();
        if (cursor != null) {

            // Unlike TsunamiAlert.fromCursor, a missing column throws here.
            vol.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
            vol.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

            vol.notify = cursor.getInt(cursor.getColumnIndexOrThrow("notify")) > 0;

            vol.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));

            vol.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
            vol.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
            vol.alt = cursor.getDouble(cursor.getColumnIndexOrThrow("alt"));

            vol.mod = cursor.getInt(cursor.getColumnIndexOrThrow("mod"));
            vol.tstamp = cursor.getLong(cursor.getColumnIndexOrThrow("tstamp"));

            vol.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            vol.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            vol.img = cursor.getString(cursor.getColumnIndexOrThrow("img"));
            vol.imgCaption = cursor.getString(cursor.getColumnIndexOrThrow("imgcaption"));
            vol.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            vol.volcanoType = cursor.getString(cursor.getColumnIndexOrThrow("volcanotype"));
            vol.eruptions = cursor.getString(cursor.getColumnIndexOrThrow("eruptions"));
            vol.eruptionStyle = cursor.getString(cursor.getColumnIndexOrThrow("eruptionstyle"));
            vol.statusDescriptive = cursor.getString(cursor.getColumnIndexOrThrow("status_descriptive"));
            // Only statusDescriptive is turned from null into an empty string; the other text
            // fields may stay null.
            if (vol.statusDescriptive == null) vol.statusDescriptive = "";

        }
        return vol;
    }


    /**
     * @return Array list of uids
     */
    public static ArrayList searchUids(String name, String type){
        // Null filters become empty strings before the query.
        if (name==null)name="";
        if (type==null)type="";

        // readUid maps each row of the result to its uid.
        List<Integer> uids = DatabaseHelper.queryList("volcanoes", name, type, 0, v-> Volcano.readUid(v));
        return new ArrayList(uids);
    }

    public static String getNameByUid(int uid) {
        String where = "uid=" + uid;
        // Returns an empty string when no cursor comes back.
        Cursor cursor = DatabaseHelper.selectSimple("name", "volcanoes", where, "",1);

        if (cursor != null) {
            try {
                return cursor.getString(cursor.getColumnIndexOrThrow("name"));

            } finally {
                DatabaseHelper.closeCursor(cursor);
            }
        } else return "";
    }

    private static Integer readUid(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
    }

    /**
     * Importiert Vulkane, Status und News (Zeilen getrennt durch '@', Felder durch '$').
     *
     * @return Anzahl neuer und geänderter Vulkane
     */
    public static int[] importVolcanoes(String content) {
        // A single instance is reused for every row; each full row overwrites every field that
        // save reads, so no values carry over from the row before.
        Volcano vol = new Volcano();
        int uidLocal = 0;

        // split with limit -1 keeps trailing empty fields, so a row whose last fields are empty
        // keeps its layout.
        String[] rowsArr = content.split("@");
        int added = 0;
        int changed = 0;
        for (int i = 0; i < rowsArr.length; i++) {
            String[] parts = rowsArr[i].split("\\$", -1);
            // Reset for each row, so only full volcano rows reach the added or changed counters;
            // status rows and news rows count for neither.
            uidLocal = 0;
            vol.uid = ParseUtils.toInt(parts[0]);
            // A first field that parses to 0 skips the row.
            if (vol.uid == 0) continue;
            // Full record: fields 0 to 14 describe the volcano, field 15 is optional status text,
            // fields 16 to 22 an optional news item, and fields 23 and 24 its optional image flag
            // and image URL.
            if (parts.length >= 15) {
                vol.name = parts[1];
                vol.volcanoType = parts[2];
                vol.description = parts[3];
                vol.country = parts[4];
                vol.lat = ParseUtils.toDouble(parts[5]);
                vol.lon = ParseUtils.toDouble(parts[6]);
                vol.alt = ParseUtils.toDouble(parts[7]);
                vol.status = ParseUtils.toInt(parts[8]);
                vol.mod = ParseUtils.toInt(parts[9]);
                vol.img = parts[10];
                vol.imgCaption = parts[11];
                vol.url = parts[12];

                vol.eruptions = parts[13];
                // Only these two entities are decoded: &nbsp; to a space and &plusmn; to ±.
                vol.eruptions = vol.eruptions.replace("&nbsp;", " ");
                vol.eruptions = vol.eruptions.replace("&plusmn;", "\u00b1");
                vol.eruptionStyle = parts[14];
                // When the row ends at field 14, statusDescriptive is reset so the previous row's
                // text does not carry over.
                if (parts.length > 15) {
                    vol.statusDescriptive = parts[15];
                } else vol.statusDescriptive = "";
                // save in database
                uidLocal = Volcano.save(vol);

                // News
                if (parts.length > 22) {
                    int newsUidLocal = ParseUtils.toInt(parts[16]);
                    String newsTitle = parts[17];
                    int newsmod = ParseUtils.toInt(parts[18]);
                    int date = ParseUtils.toInt(parts[19]);
                    String newsDescription = parts[20];
                    String alertlevel = parts[21];
                    String refurl = parts[22];
                    int imgFlag = parts.length > 23 ? ParseUtils.toInt(parts[23]) : 0;
                    String imgUrl = "";
                    if (parts.length > 24) imgUrl = parts[24];
                    // insert into News

                    VolcanoNews.save(newsUidLocal,vol.uid == 0 ?6 : 1, vol.uid, newsmod,date,imgFlag,newsTitle, newsDescription,  alertlevel, refurl, imgUrl);
                    // Without status text in the row, the part after the colon in the news title
                    // is used instead.
                    if (vol.statusDescriptive.isEmpty()) {
                        vol.statusDescriptive = parseValue(newsTitle);
                    }

                    // Applied with the news mod, so the status only changes if newsmod is not
                    // below the mod that save just stored.
                    updateStatus(vol.uid, vol.status, vol.statusDescriptive, newsmod);

                }
            } else if (parts.length == 4) {
                // Exactly four fields: uid, status, status text and mod.
                int status = ParseUtils.toInt(parts[1]);
                String statusDescriptive = parts[2];
                int mod = ParseUtils.toInt(parts[3]);
                if(vol.uid > 0) {
                    updateStatus(vol.uid, status, statusDescriptive, mod);
                }

            } else if (parts.length >= 10) {
                // Ten to fourteen fields: a news item for an existing volcano, in the same layout
                // importNewsItem reads. Rows of one to three or five to nine fields match no
                // branch and are skipped.
                int status = ParseUtils.toInt(parts[1]);
                String statusDescriptive = parts[2];

                int newsUidLocal = ParseUtils.toInt(parts[3]);
                String newsTitle = parts[4];
                int newsmod = ParseUtils.toInt(parts[5]);
                int date = ParseUtils.toInt(parts[6]);
                String newsDescription = parts[7];
                String alertlevel = parts[8];
                String refurl = parts[9];
                int imgFlag = parts.length > 10 ? ParseUtils.toInt(parts[10]) : 0;
                String imgUrl = parts.length > 11 ? parts[11] : "";
                // insert into News
                VolcanoNews.save(newsUidLocal, vol.uid == 0 ?6 : 1,vol.uid, newsmod,date,imgFlag,  newsTitle, newsDescription,  alertlevel, refurl, imgUrl);
                if (statusDescriptive.isEmpty()) {
                    statusDescriptive = parseValue(newsTitle);
                }
                updateStatus(vol.uid, status, statusDescriptive, newsmod);

            }
            // save returns the positive uid for an insert and -1 for an update.
            if (uidLocal > 0) added++;
            else if (uidLocal == -1) changed++;


        }
        // Index 0 holds the added count and index 1 the changed count.
        int[] counters = new int[2];
        counters[0] = added;
        counters[1] = changed;
        // volcanoesChanged is set whenever at least one volcano was added or changed.
        if (added > 0 ||  changed > 0) {
            MyApplication.volcanoesChanged = true;
        }
        return counters;
    }

    /**
     * Importiert eine einzelne News-Zeile (Felder getrennt durch '$').
     *
     * @return Bundle mit volcanoId, newsId, resultCode und Titel/Beschreibung
     */
    public static Bundle importNewsItem(String content) {

        String regex = "\\$";

        // Without a limit, split drops trailing empty fields, so a line ending in empty fields can
        // fall below ten parts and yield an empty Bundle.
        String[] parts = content.split(regex);

        Bundle b = new Bundle();
        // An empty Bundle, without resultCode, stands for a line that is too short or has no
        // volcano id.
        if (parts.length < 10) return b;

        int volcanoid = ParseUtils.toInt(parts[0]);
        if (volcanoid == 0) return b;

        int status = ParseUtils.toInt(parts[1]);
        String statusDescriptive = parts[2];

        int newsUidLocal = ParseUtils.toInt(parts[3]);
        String title = parts[4];
        int news_mod = ParseUtils.toInt(parts[5]);
        int date = ParseUtils.toInt(parts[6]);
        String description = parts[7];
        String alertlevel = parts[8];
        String refurl = parts[9];
        int imgFlag = parts.length > 10 ? ParseUtils.toInt(parts[10]) : 0;
        String imgUrl = parts.length > 11 ? parts[11] : "";

        // insert into News
        int resultCode = VolcanoNews.save(newsUidLocal, 1, volcanoid, news_mod,date,imgFlag, title, description,alertlevel, refurl, imgUrl);

        b.putInt("volcanoId", volcanoid);
        b.putInt("newsId", newsUidLocal);
        b.putInt("resultCode", resultCode);

        if (statusDescriptive.isEmpty()) {
            statusDescriptive = parseValue(title);
        }

        // Passes through the same mod check as the import, so an older news item does not
        // overwrite a newer status.
        updateStatus(volcanoid, status, statusDescriptive, news_mod);

        // Example: the title 'Etna: Ash plume' becomes the volcano name plus the localized suffix,
        // with desc 'Ash plume'; with several colons only the segment after the first one is used.
        // A title without a colon is kept trimmed and no desc is set.
        String[] strPartsArray = title.split(":");
        if (strPartsArray.length > 1) {
            // get Volcano name
            String volcanoName = getNameByUid(volcanoid);
            String append = MyApplication.getInstance().getString(R.string.volcano_news_suffix);
            title = volcanoName + " " + append;
            description = strPartsArray[1].trim();
            b.putString("title", title);
            b.putString("desc", description);
        } else b.putString("title", strPartsArray[0].trim());

        return b;
    }

    /**
     * Setzt das Benachrichtigungs-Flag in der DB und im Cache.
     */
    public static void setNotify(int uid, boolean val) {

        ContentValues values = new ContentValues();
        values.put("notify", val ? 1 : 0);
        String where = "uid=" + uid;
        // Written to the database first; the cached object, if present, is then changed in place.
        DatabaseHelper.update("volcanoes", where, values);

        if (VolcanoCache.volcanoes.get(uid) != null) {
            ((Volcano) VolcanoCache.volcanoes.get(uid)).notify = val;
        }
    }


    /**
     * Private method to update status in Volcano Database from News upload
     */
    private static void updateStatus(int uid, int status, String statusDesc, int rtstamp) {

        // getByUid returns null when no cursor comes back, so an unknown uid is ignored.
        Volcano vd = getByUid(uid);
        if (vd == null) return;//cursor is null
        // Equal mods still update; only a strictly older rtstamp is dropped. Example: stored mod
        // 10 with rtstamp 9 skips, while rtstamp 10 writes.
        if (rtstamp < vd.mod) return;

        ContentValues values = new ContentValues();
        values.put("status", status);
        // The news mod becomes the stored mod, which save and later updates compare against.
        values.put("mod", rtstamp);

        if (!statusDesc.isEmpty()) values.put("status_descriptive", statusDesc);

        String where = "uid=" + uid;
        DatabaseHelper.update("volcanoes", where, values);

        // The cached entry is changed in place, so readers of VolcanoCache see the new status
        // without a reload.
        if (VolcanoCache.volcanoes.get(uid) != null) {
            Volcano vnew = (Volcano) VolcanoCache.volcanoes.get(uid);
            vnew.status = status;
            if (!statusDesc.isEmpty()) vnew.statusDescriptive = statusDesc;
            vnew.mod = rtstamp;
            VolcanoCache.volcanoes.put(uid, vnew);   // Cache-Objekt aktualisieren
        }else {
            // A uid missing from the cache sets volcanoesChanged.
            MyApplication.volcanoesChanged = true;
        }
    }
}
