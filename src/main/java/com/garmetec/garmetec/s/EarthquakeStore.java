package com.garmetec.garmetec.s;

import android.database.Cursor;

import app.data.DatabaseHelper;
import app.data.ParseResult;
import app.data.Quake;

import com.garmetec.garmetec.MyApplication;

/**
 * Quake rows of the archive: import of an archive file, and the few fields the cleanup compares.
 */
public final class EarthquakeStore {
    /** List rows (parentid=0) in earthquakes and rows in quake_reports after the last cleanup. */
    public static int parentCount, reportCount;

    public int uid;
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
        ParseResult r = Quake.saveAll(raw, table, false, Integer.MIN_VALUE);
        // the date filter's count line shows the archive rows
        Quake.filteredCount = DatabaseHelper.countRows(table, "parentid=0");
        return new int[]{r.added, r.updated};
    }

    /** Records when the table was last filled from an archive file (pref lastImport_<table>, ms). */
    public static void markImported(String table) {
        MyApplication.putLongPref("lastImport_" + table, System.currentTimeMillis());
    }

    /** The fields of the cursor's current earthquakes row that the cleanup compares. */
    public static EarthquakeStore fromCursor(Cursor c, boolean withDistance) {
        Quake q = Quake.fromCursor(c);
        EarthquakeStore e = new EarthquakeStore();
        e.uid = q.id;
        e.mag = q.magnitude;
        e.time = q.time;
        e.src = q.sourceName;
        return e;
    }
}
