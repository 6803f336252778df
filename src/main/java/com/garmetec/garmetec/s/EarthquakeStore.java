package com.garmetec.garmetec.s;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeLineParser;

import com.garmetec.garmetec.MyApplication;

/**
 * Quake rows of the archive: import of an archive file, and the few fields the cleanup compares.
 */
public final class EarthquakeStore {
    /** List rows (parentid=0) in earthquakes and rows in quake_reports after the last cleanup. */
    public static int parentCount, reportCount;

    public int extUid;
    public double mag;
    public long time;
    public String src;

    /**
     * Stores the records of an archive file (one record a line, the layout QuakeLineParser reads)
     * into the table, each replacing the row with its uid. merge only tells whether the caller kept
     * the rows already there; stored records are replaced either way.
     *
     * @return {new, updated}
     */
    public static int[] importArchive(String raw, String table, boolean merge) {
        int[] counts = new int[2];
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase("importArchive");
        db.beginTransaction();
        try {
            for (String line : raw.split("\n")) {
                if (line.indexOf('$') < 0) continue;
                Quake q = QuakeLineParser.parse(line, false, 0, 0L, 0L, false, 0, 0);
                if (q == null) continue;
                int r = Quake.save(table, q);
                if (r > 0) counts[0]++;
                else if (r < 0) counts[1]++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DatabaseHelper.getInstance().releaseDatabase("importArchive");
        }
        // the date filter's count line shows the archive rows
        Quake.filteredCount = DatabaseHelper.countRows(table, "parentid=0");
        return counts;
    }

    /** Records when the table was last filled from an archive file (pref lastImport_<table>, ms). */
    public static void markImported(String table) {
        MyApplication.putLongPref("lastImport_" + table, System.currentTimeMillis());
    }

    /** The fields of the cursor's current earthquakes row that the cleanup compares. */
    public static EarthquakeStore fromCursor(Cursor c, boolean withDistance) {
        Quake q = Quake.fromCursor(c);
        EarthquakeStore e = new EarthquakeStore();
        e.extUid = q.id;
        e.mag = q.magnitude;
        e.time = q.time;
        e.src = q.sourceName;
        return e;
    }
}
