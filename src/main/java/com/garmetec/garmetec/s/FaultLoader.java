package com.garmetec.garmetec.s;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.data.DatabaseHelper;

/**
 * Stores fault lines into table faults. One record a line: uid$type$length(km)$lat,lon;lat,lon;...
 * A record with a known uid replaces the stored one; the center is the mean of the points.
 */
public final class FaultLoader {
    private FaultLoader() {}

    /** @return the number of records stored */
    public static int load(String raw) {
        return load(raw, "faults", 7, 0);
    }

    /** Progress goes to DataLoader's listener as (progressTable, progressBase + records so far). */
    static int load(String raw, String table, int progressTable, int progressBase) {
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase("load " + table);
        int n = 0;
        db.beginTransaction();
        try {
            for (String line : raw.split("\n")) {
                String[] f = line.trim().split("\\$");
                if (f.length < 4) continue;
                double lat = 0, lon = 0;
                String[] points = f[3].split(";");
                for (String p : points) {
                    String[] ll = p.split(",");
                    lat += Double.parseDouble(ll[0].trim());
                    lon += Double.parseDouble(ll[1].trim());
                }
                ContentValues v = new ContentValues();
                v.put("uid", Integer.parseInt(f[0].trim()));
                v.put("type", Integer.parseInt(f[1].trim()));
                v.put("length", Integer.parseInt(f[2].trim()));
                v.put("linestring", f[3].trim());
                v.put("centerlat", lat / points.length);
                v.put("centerlon", lon / points.length);
                if (db.update(table, v, "uid=?", new String[]{f[0].trim()}) == 0) db.insert(table, null, v);
                if (++n % 100 == 0) DataLoader.progress(progressTable, progressBase + n);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DatabaseHelper.getInstance().releaseDatabase("load " + table);
        }
        DataLoader.progress(progressTable, progressBase + n);
        return n;
    }
}
