package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not the task root and brought to front: an existing task is resumed, so just close.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The first run goes to WelcomeActivity and later runs go to MainActivity. The extras are
        // carried over.
        boolean firstRunDone = MyApplication.getBoolPref("first_run_done", false);
        Intent i = getIntent();
        Bundle bundle = (i != null) ? i.getExtras() : null;
        Class<?> next = firstRunDone ? MainActivity.class : WelcomeActivity.class;
        Intent toStart = new Intent(this, next);

        if (bundle != null) toStart.putExtras(bundle);

        // The VIEW action and data are forwarded so deep links reach the target activity.
        if (Intent.ACTION_VIEW.equals(i.getAction())) {
            toStart.setAction(i.getAction());
            toStart.setData(i.getData());
        }
        // Reuse an existing instance of the target activity
        toStart.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        startActivity(toStart);
        // Finishing here keeps the splash out of the back stack.
        finish();
    }
}
