/*
 * Handles the OK button of the distance dialog. A value within the activity's minDistance to
 * maxDistance range moves the seek bar, updates the label, is saved in kilometres and closes the
 * dialog; any other value shows an error toast and leaves the dialog open.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class DistanceConfirmListener implements View.OnClickListener {

     final DistanceDialog outer;
     final EditText input;
     final AlertDialog alert;

    DistanceConfirmListener(DistanceDialog dd, EditText input, AlertDialog alert) {
        this.outer = dd;
        this.input = input;
        this.alert = alert;    }

    @Override
    public void onClick(View v) {
        // The typed value is in the display unit, so in miles mode 100 is stored as
        // round(160.9344) = 161 km.
        int val = ParseUtils.parseInt(input.getText().toString());
        if ((val >= outer.activity.minDistance) && (val <= outer.activity.maxDistance)) {
            outer.bar.setProgress(ParseUtils.valueToProgress(val, outer.activity.minDistance, outer.activity.maxDistance, 10000));

            if (!outer.activity.useMiles) {
                MyApplication.putIntPref("notifyMaxDist", val);
            } else MyApplication.putIntPref("notifyMaxDist", (int) Math.round(val * 1.609344));
            TextView distanceText = outer.activity.findViewById(R.id.textDistLoc);
            distanceText.setText("" + val + " " + outer.activity.unitLabel);
            alert.dismiss();
        } else {
            MyApplication.showToast(outer.activity.getString(R.string.dialog_distance_error), 2000);
        }
    }
}
