package push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.HTTP.BackgroundServiceSilent;
import com.garmetec.garmetec.MyApplication;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import net.HttpClient;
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
        // Pushy's API goes to the local stand-in server when a setting names it; without one nothing is sent
        String server = HttpClient.serverAddress();
        if (server == null) return null;
        Pushy.setEnterpriseConfig(server, server, context);
        try {
            if (register) {
                Pushy.register(context);
                // the topic subscription is task 17 of BackgroundServiceSilent
                context.startService(new Intent(context, BackgroundServiceSilent.class).putExtra("taskId", 17));
            } else if (Pushy.isRegistered(context)) {
                Pushy.unsubscribe(RegistrationIntentService.alertTopic, context);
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
