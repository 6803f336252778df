/*
 * Opens a dialog, when the distance label is tapped, where the maximum notification distance can
 * be typed. The dialog is pre-filled with the stored distance in the display unit and shows the
 * allowed range by replacing the ###MIN###, ###MAX### and ###UNIT### placeholders in its label.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class DistanceDialog implements View.OnClickListener {

    final ActivitySettingsNotify activity;
    final SeekBar bar;

    DistanceDialog(ActivitySettingsNotify activity, SeekBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, MyApplication.getDialogTheme(activity));
        builder.setTitle(R.string.dialog_distance_title);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_distance, null);
        builder.setView(view);
        String labelStr = ((TextView) view.findViewById(R.id.textDialogDistanceRange)).getText().toString();
        labelStr = labelStr.replace("###MIN###", Integer.toString(activity.minDistance));
        labelStr = labelStr.replace("###MAX###", Integer.toString(activity.maxDistance));
        labelStr = labelStr.replace("###UNIT###", ParseUtils.getDistanceUnit());
        ((TextView) view.findViewById(R.id.textDialogDistanceRange)).setText(labelStr);
        EditText editVal = view.findViewById(R.id.editDialogDistance);
        int km = MyApplication.getIntPrefOrZero("notifyMaxDist");
        // The preference holds kilometres, so in miles mode a stored 1000 is shown as 621.
        editVal.setText(Integer.toString(activity.useMiles ? (int) Math.round(km / 1.609344) : km));
        builder.setNegativeButton(R.string.app_button_abort, null);
        builder.setPositiveButton(R.string.app_button_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
        // The OK button exists only after show(). Replacing its listener here skips the automatic
        // dismiss, so DistanceConfirmListener can keep the dialog open on invalid input.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DistanceConfirmListener(this,editVal,alert));    }
}
