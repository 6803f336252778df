package com.garmetec.garmetec.FIREBASE;

import android.app.IntentService;
import android.content.Intent;

import com.garmetec.garmetec.HTTP.BackgroundServiceSilent;

/**
 * Push registration with the app's server: asks for the user id (task 14), which tells the server
 * whether notifications are on. Extra "disconnect": notifications were switched off.
 */
public class RegistrationIntentService extends IntentService {

    /** Pushy topic of the alerts. */
    public static String alertTopic = "eqAlerts";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // uid 1 sends the request even when notifications are off, and reports its completion
        boolean disconnect = intent != null && intent.getBooleanExtra("disconnect", false);
        // task 14 of BackgroundServiceSilent (MyApplication's task 14 is the worker's ping)
        startService(new Intent(this, BackgroundServiceSilent.class).putExtra("taskId", 14).putExtra("uid", disconnect ? 1 : 0));
    }
}
