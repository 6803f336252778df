package com.garmetec.garmetec.PUSH;

import app.location.NotificationHelper;

import groups.NotificationGroup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garmetec.garmetec.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * BroadcastReceiver für Pushy-Nachrichten
 */
public class PushReceiver extends BroadcastReceiver {

    // Counter for the number of push notifications received
    public static int receivedCount = 0;

    /**
     * Called when a notification is received
     *
     * @param context Application context
     * @param intent Intent with notification data
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Wir empfangen eine Push Message
        receivedCount++;

        // Track feature usage (topic-based)
        String pushTopic = intent.getStringExtra("topic");
        // The topic is optional. Feature tracking runs whenever a topic is present, whichever
        // branch below ends up handling the message.
        if (pushTopic != null) {
            MyApplication.setFeature(NotificationGroup.fromTopic(pushTopic), true);
        }

        // Determine notification type (if present)
        String pushType = intent.getStringExtra("type");
        // A missing type becomes "" so the equals check and the map below never see null.
        if (pushType == null) pushType = "";

        // Earthquake notification with quakeData
        String quakeData = intent.getStringExtra("quakeData");
        // The branches are tried in order and each one returns. A message with quakeData is
        // therefore always handled as an earthquake, even if type, payload or encodedData are also
        // set.
        if (!TextUtils.isEmpty(quakeData)) {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("type", "eq");
            dataMap.put("transport", "pushy");
            dataMap.put("quakeData", quakeData);
            NotificationHelper.handlePushMessage(dataMap);
            return;
        }
        // Tsunami alert — check payload before encodedData
        String payload = intent.getStringExtra("payload");
        // Both the type and a non-empty payload are required. A tsunami_alert without a payload
        // falls through to the encodedData and simple paths.
        if ("tsunami_alert".equals(pushType) && payload != null && !payload.isEmpty()) {
            NotificationHelper.handleTsunamiPush(payload, MyApplication.getInstance());
            return;
        }
        // Notification with encodedData
        String encodedData = intent.getStringExtra("encodedData");
        if (!TextUtils.isEmpty(encodedData)) {
            // Convert Intent extras back to the Map format that NotificationHelper expects.
            Map<String, String> dataMap = new HashMap<>();
            // pushType is "" here when the sender gave no type.
            dataMap.put("type", pushType);
            dataMap.put("encodedData", encodedData);
            NotificationHelper.handlePushMessage(dataMap);
            return;
        }

        // Simple notification — show immediately
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String applicationName = packageManager.getApplicationLabel(applicationInfo).toString();

        String title = intent.getStringExtra("title");
        // Only a missing title falls back to the app label; an empty title is kept as it is.
        if (title == null)
            title = applicationName;

        String url = intent.getStringExtra("url");
        if (url == null) url = "";

        String message = intent.getStringExtra("message");

        // Without a message nothing is shown, even when a title or url was sent.
        if (!TextUtils.isEmpty(message)) {
            NotificationHelper.showNotification(
                title,            // Title
                message,          // Message
                4,
                0,
                System.currentTimeMillis(),     // Current time as event time
                6.0,
                true,
                false,
                url,              // URL aus dem Intent (leer wenn nicht gesetzt)
                null,
                null,
                null
            );
        }
    }
}
