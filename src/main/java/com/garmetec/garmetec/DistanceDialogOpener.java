/*
 * Click listener for the distance label. It builds a dialog with the allowed range filled into its
 * hint and the current distance in the edit field, then hands the OK button to
 * DistanceDialogConfirm. It keeps the activity and the slider so the confirm step can reach their
 * limits, units, label and progress.
 */
package com.garmetec.garmetec;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class DistanceDialogOpener implements View.OnClickListener {
    final ActivityEQFilter filter;
    final SeekBar bar;
    DistanceDialogOpener(ActivityEQFilter f, SeekBar bar) {
        this.filter = f;
        this.bar = bar;
    }
    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                filter, MyApplication.getDialogTheme(filter)
        );
        builder.setTitle(R.string.dist_dialog_title);
        View msg = filter.getLayoutInflater().inflate(
                R.layout.maxdist_dialog_message, null
        );
        builder.setView(msg);
        // Fills the range hint template with filter.minDistance and filter.maxDistance in the display unit.
        String text = ((TextView)msg.findViewById(R.id.distance_range))
                .getText().toString()
                .replace("###MIN###", Integer.toString(filter.minDistance))
                .replace("###MAX###",
                        Integer.toString(filter.maxDistance))
                .replace("###UNIT###", ParseUtils.getDistanceUnit());
        ((TextView)msg.findViewById(R.id.distance_range)).setText(text);
        EditText edit = msg.findViewById(R.id.textdist);
        // The pref is in km; in miles, 3000 km is prefilled as round(1864.1) = 1864.
        int dist = MyApplication.getIntPrefOrZero("maxDistance");
        if (filter.imperialUnits) {
            dist = (int)Math.round(dist / 1.609344);
        }
        edit.setText(Integer.toString(dist));
        // Cancel needs no listener, because the dialog closes on its own for that button.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // the positive button is wired after show() so an invalid value keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DistanceDialogConfirm(this, edit, dialog));
    }
}
