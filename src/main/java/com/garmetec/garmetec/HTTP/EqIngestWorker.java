package com.garmetec.garmetec.HTTP;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.data.DatabaseHelper;
import app.data.Quake;

/**
 * Stores the quake lines a push message brought (input "quakeData", one record a line) into
 * table earthquakes, as the feed download does.
 */
public class EqIngestWorker extends Worker {

    public EqIngestWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String data = getInputData().getString("quakeData");
        if (data == null || data.isEmpty()) return Result.success();
        DatabaseHelper.ensureOpen();
        Quake.parseQuakes(data, getApplicationContext(), false, 0);
        return Result.success();
    }
}
