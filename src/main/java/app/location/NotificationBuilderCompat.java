package app.location;

import android.app.Notification;
import android.content.Context;

/**
 * Notification.Builder on a channel (Android O and later).
 */
public final class NotificationBuilderCompat {

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
