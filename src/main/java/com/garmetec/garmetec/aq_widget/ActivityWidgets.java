/*
 * Shows every placed QuakeWidget as a row with a title and a one-line summary built from its
 * stored WidgetConfigs settings, and lets the user pin a new widget. The rows are rebuilt from
 * AppWidgetManager and preferences on each onResume and each dialog dismissal, so they reflect
 * widgets added or reconfigured elsewhere. Adding goes through requestPinWidget, which checks the
 * free-tier count before asking the launcher to pin. onWidgetChoice opens the config screen or an
 * info dialog for a chosen row.
 */
package com.garmetec.garmetec.aq_widget;

import app.location.BaseActivity;

import widget.WidgetListAdapter;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityWidgets extends BaseActivity implements DialogInterface.OnDismissListener {
  
  /**
   * Created on the first refreshList call and reused afterwards, so later refreshes only swap its
   * items instead of resetting the ListView's adapter.
   */
  private WidgetListAdapter listAdapter;

  private String buildSubtitle(WidgetConfigs.WidgetSettings s) {
      // Null settings give an empty subtitle rather than failing.
      if (s == null) return "";
      // Type wins over filter mode: types 1 and 2 have their own labels, and only other types fall
      // through to filterMode; e.g. type 0 with filterMode 3 shows the country label, and
      // filterMode 0 shows the world label.
      String period = s.type == 1 ? getString(R.string.widget_period_near_me) :
              s.type == 2 ? getString(R.string.widget_period_location) :
              s.filterMode == 1 ? getString(R.string.widget_period_continent) :
              (s.filterMode == 2 ||
                      s.filterMode == 3) ? getString(R.string.widget_period_country) :
                      getString(R.string.widget_period_world);
      String mag = "M" + SettingsUtils.formatDecimal(s.minMag, 1) + "+";
      // Whole hours by integer division: 86400 s gives "24h", 5400 s gives "1h".
      String range = (int)(s.maxAgeSec / 3600) + "h";
      String items = getString(R.string.widget_items, s.maxNum);
      return period + " • " + mag + " • " + range + " • " + items;
  }

  private String buildTitle(WidgetConfigs.WidgetSettings s, int appWidgetId) {
      // Only a null or empty name falls back to the default label with the id appended.
      if (s != null && !TextUtils.isEmpty(s.name)) return s.name;
      // Fallback: label plus widget id
      return getString(R.string.widget_default_name) + " " + appWidgetId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_widgets);

    setTitle(R.string.widget_screen_title);

    findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClicked);
    findViewById(R.id.btnAdd).setOnClickListener(this::onAddClicked);
  }
  
  

  private List loadWidgetItems() {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

      ComponentName componentName = new ComponentName(this, QuakeWidget.class);
      int[] ids = appWidgetManager.getAppWidgetIds(componentName);

      // Passed to load as the global age cap; a value of zero leaves each widget's own maxAgeSec
      // uncapped by sanitize.
      long globalMaxAge = MyApplication.getIntPrefOrZero("maxAge");

      List<WidgetItem> items = new ArrayList<>();
      // Guards a null id array; an empty array simply yields an empty list.
      if (ids == null) return items;

      for (int id : ids) {
          // load never returns null: a widget with no stored slot still gets sanitized defaults,
          // so buildTitle and buildSubtitle get settings for every id.
          WidgetConfigs.WidgetSettings s = WidgetConfigs.load(this, id, globalMaxAge);

          WidgetItem item = new WidgetItem();
          item.widgetId = id;
          item.title    = buildTitle(s, id);
          item.subtitle = buildSubtitle(s);
          item.settings = s;
          items.add(item);
      }
      return items;
  }
  
  private void requestPinWidget() {
        int maxWidgets = MyApplication.hasPremiumAccess()
                ? QuakeWidgetProvider.MAX_PRO_WIDGETS
                : QuakeWidgetProvider.MAX_FREE_WIDGETS;

        // Counts the widgets placed right now. Only non-premium users are checked against it; e.g.
        // with a free limit of 1 and one widget already placed, the error dialog shows and no pin
        // request is made.
        int existingCount = loadWidgetItems().size();
        if (!MyApplication.hasPremiumAccess() && existingCount >= maxWidgets) {
            MyApplication.showErrorDialog(this, getString(R.string.widget_limit_reached));
            return;
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        ComponentName provider = new ComponentName(this, QuakeWidget.class);

        // Pinning needs API 26 or later and a launcher that supports it; otherwise the user only
        // gets an explanatory dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                mgr.isRequestPinAppWidgetSupported()) {

            // Callback nach dem Platzieren
            Intent cb = new Intent(this, QuakeWidget.class)
                    .setAction("com.garmetec.aq_widget.PIN_SUCCESS");
            // Request code 0 with FLAG_UPDATE_CURRENT means every pin request reuses the same
            // callback PendingIntent; FLAG_IMMUTABLE keeps the launcher from changing its
            // contents.
            PendingIntent successCallback = PendingIntent.getBroadcast(
                    this, 0, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // The launcher shows its own confirmation; the PIN_SUCCESS broadcast goes to
            // QuakeWidget only after the widget is placed. No extras bundle is passed.
            mgr.requestPinAppWidget(provider, null, successCallback);
        } else {
            new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                    .setTitle(R.string.widget_pin_unsupported_title)
                    .setMessage(getString(R.string.widget_pin_unsupported_text))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
  
  private void refreshList() {
        ListView alv = findViewById(R.id.widgetAlv);
        List<WidgetItem> items = loadWidgetItems();

        if (listAdapter == null) {
            listAdapter = new WidgetListAdapter(this, items);
            alv.setAdapter(listAdapter);
        } else {
            listAdapter.setItems(items);
        }

        // Limit-Hinweis
        View hint = findViewById(R.id.tvLimitHint); // falls vorhanden
        // The hint view may be absent from the layout, hence the null check.
        if (hint != null) {
            boolean isPro = MyApplication.hasPremiumAccess();
            int max = isPro ? QuakeWidgetProvider.MAX_PRO_WIDGETS
                            : QuakeWidgetProvider.MAX_FREE_WIDGETS;
            boolean atLimit = !isPro && items.size() >= max;
            hint.setVisibility(View.VISIBLE);
        }
    }
  
  public void onWidgetChoice(int widgetId, int opt) {
      // opt 1 opens the configuration screen for that widget id, opt 0 shows the info dialog, and
      // any other value does nothing.
      if (opt == 1) {
          Intent i = new Intent(this, QuakeWidgetConfigActivity.class);
          i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
          startActivity(i, null);
      } else if (opt == 0) {
          new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                  .setTitle(R.string.widget_info_title)
                  .setMessage(R.string.widget_info_text)
                  .setPositiveButton(R.string.widget_info_ok, null)
                  .create().show();
      }
  }
  
  private void onCancelClicked(View v) {
      finish();
  }

  private void onAddClicked(View v) {
      requestPinWidget();
  }
  
  @Override
  public void onDismiss(DialogInterface di) {
      // When any opened dialog is closed, we return here, so refresh the list
      refreshList();
  }
  
  @Override
  protected void onResume() {
      // Runs again after returning from the config screen or the launcher's pin flow, which is
      // when settings or the widget count can have changed.
      super.onResume();
      // Refresh the list
      refreshList();
  }


}
