/*
 * Confirms the maximum distance typed into the dialog that DistanceDialogOpener builds. A value
 * outside the activity's minDistance to maxDistance, in the display unit, shows an error toast and
 * leaves the dialog open. A valid value moves the slider, stores the distance in km, updates the
 * label and closes the dialog.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class DistanceDialogConfirm implements View.OnClickListener {
    final DistanceDialogOpener opener;
    final EditText text;
    final AlertDialog dialog;
    DistanceDialogConfirm(DistanceDialogOpener g, EditText txt, AlertDialog alertDialog) {
        opener = g;
        text = txt;
        dialog = alertDialog;
    }
    @Override
    public void onClick(View view) {
        int val = ParseUtils.parseInt(text.getText().toString());
        if (val < opener.filter.minDistance || val > opener.filter.maxDistance) {
            MyApplication.showToast(
                    opener.filter.getString(R.string.err_invalid_value), 2000
            );
            return;
        }
        // setProgress does not fire onStopTrackingTouch, so the pref is written here; for example,
        // 500 mi is stored as round(804.672) = 805 km.
        opener.bar.setProgress(ParseUtils.valueToProgress(
                val, opener.filter.minDistance,
                opener.filter.maxDistance, 10000
        ));
        if (!opener.filter.imperialUnits) {
            MyApplication.putIntPref(
                    "maxDistance", val
            );
        } else {
            MyApplication.putIntPref("maxDistance",
                    (int)Math.round(val * 1.609344)
            );
        }
        ((TextView)opener.filter.rootView.findViewById(R.id.text_maxDistanceLabel)).setText(
                val + " " + opener.filter.distanceUnit
        );
        dialog.dismiss();
    }
}
