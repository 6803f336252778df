package push;

import android.content.Context;
import android.os.AsyncTask;

import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.MyApplication;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import util.Logger;

/**
 * Registers the device with Pushy and subscribes it to the alert topic (register true), or
 * unsubscribes and unregisters it (false). Failures (no Pushy server) are logged.
 */
public class EqNotifyTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final boolean register;

    public EqNotifyTask(Context context, boolean register) {
        this.context = context;
        this.register = register;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Pushy's API goes to the local stand-in server when a setting names it
        String server = MyApplication.getStringPref("serverAddress");
        if (server == null || server.isEmpty()) server = System.getProperty("serverAddress");
        if (server != null && !server.isEmpty()) Pushy.setEnterpriseConfig(server, server, context);
        try {
            if (register) {
                Pushy.register(context);
                Pushy.subscribe(RegistrationIntentService.senderId, context);
                MyApplication.pushySubscribed = true;
            } else if (Pushy.isRegistered(context)) {
                Pushy.unsubscribe(RegistrationIntentService.senderId, context);
            }
        } catch (PushyException e) {
            Logger.error("Pushy " + (register ? "register " : "unregister ") + e);
        }
        if (!register) {
            Pushy.unregister(context);
            MyApplication.pushySubscribed = false;
        }
        return null;
    }
}
