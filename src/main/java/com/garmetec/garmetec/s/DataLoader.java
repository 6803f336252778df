package com.garmetec.garmetec.s;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.data.DatabaseHelper;

import com.garmetec.garmetec.MyApplication;

/**
 * Loading of plate boundaries (table 8) and faults (table 7) with task 19, and its progress for
 * the one listening screen (on the main thread). The table calls themselves are DatabaseHelper's;
 * the writer's flush ends a run of writes.
 */
public final class DataLoader {
    public interface LoadProgressListener {
        boolean onLoadProgress(int table, int progress);
    }

    public interface Writer {
        void flush();
    }

    private static final DataLoader instance = new DataLoader();
    private volatile LoadProgressListener listener;

    public static DataLoader getInstance() {
        return instance;
    }

    public void setLoadProgressListener(LoadProgressListener listener) {
        this.listener = listener;
    }

    public void startLoading() {
        MyApplication.sendAction(19, 0);
    }

    /** flush() writes the database's log into its file (a WAL checkpoint). */
    public static Writer getWriter() {
        return () -> {
            Cursor c = DatabaseHelper.getInstance().getWritableDatabase().rawQuery("PRAGMA wal_checkpoint", null);
            c.moveToFirst();
            c.close();
        };
    }

    static void progress(final int table, final int progress) {
        if (instance.listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadProgressListener l = instance.listener;
            if (l != null) l.onLoadProgress(table, progress);
        });
    }
}
