/*
 * Walks the cursor of recent bulletins, turns each one into a text row, and shows the rows in a
 * simple list with a separate empty view. While reading, it notes the row index of the bulletin
 * whose uid matches the extra, so the list can jump to it once the adapter is set.
 */
package com.garmetec.garmetec;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.data.DatabaseHelper;
import app.data.TsunamiAlert;
import app.location.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored tsunami bulletins (TsunamiAlert.getRecent), newest first; extra tsunamiUid selects one.
 */
public class ActivityTsunamiAlerts extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsunami_alerts);
        // A title passed in the intent replaces the default screen title.
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.lblTsunamiAlerts));

        // 0 means no selection, and the check below skips it, so a bulletin uid of 0 is never
        // selected.
        int selectedUid = getIntent().getIntExtra("tsunamiUid", 0);
        int selected = -1;
        List<String> rows = new ArrayList<>();
        Cursor c = TsunamiAlert.getRecent(0);
        try {
            // The null check lets a missing cursor give an empty list.
            while (c != null && c.moveToNext()) {
                TsunamiAlert a = TsunamiAlert.fromCursor(c);
                // rows.size() before the add is this bulletin's row index.
                if (selectedUid != 0 && a.uid == selectedUid) selected = rows.size();
                // The summary falls back to the affected area, and when both are empty the row has
                // only two lines.
                String text = !TextUtils.isEmpty(a.summary) ? a.summary : a.affectedArea;
                rows.add(a.title + " (" + getString(R.string.lblAlertLevel) + " " + a.alertLevel + ")\n"
                        + DateUtils.formatDateTime(this, a.pubDate * 1000L,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                        + (TextUtils.isEmpty(text) ? "" : "\n" + text));
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            DatabaseHelper.closeCursor(c);
        }
        ListView list = findViewById(R.id.tsunami_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.tsunami_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // The selection is set after the adapter, and -1 leaves the list at its top.
        if (selected >= 0) list.setSelection(selected);
    }
}
