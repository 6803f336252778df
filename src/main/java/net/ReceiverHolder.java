package net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Hands the results of background work to the one screen that listens: the workers and services
 * send codes to getReceiver(), and the listener gets them on the main thread.
 */
public final class ReceiverHolder {
    public interface EventListener {
        void onAppEvent(int event, Bundle extras);
    }

    private static final ReceiverHolder instance = new ReceiverHolder();
    private static ResultReceiver receiver;
    private volatile EventListener listener;

    public static ReceiverHolder getInstance() {
        return instance;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public static synchronized ResultReceiver getReceiver() {
        if (receiver == null) {
            final Handler main = new Handler(Looper.getMainLooper());
            // no handler: the result arrives on the sender's thread and is posted to the main one here
            receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    main.post(() -> {
                        EventListener l = instance.listener;
                        if (l != null) l.onAppEvent(resultCode, resultData);
                    });
                }
            };
        }
        return receiver;
    }
}
