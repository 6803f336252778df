/*
 * Draws every placed QuakeWidget: each update builds a RemoteViews with a last-update time, a
 * header or title row chosen by settings, a remote list backed by WidgetListService, and click
 * intents for opening the app and for refreshing. Callers use requestUpdate, which debounces
 * bursts to at most one redraw per 800 ms through lastUpdateTime and updatePending, both guarded
 * by lock. The drawing runs in updateAllWidgets, which calls updateWidget for each id and then
 * tells that widget's list to reload. The class also holds the widget-count limits and list sizes
 * read by other screens.
 */
package com.garmetec.garmetec.aq_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import widget.WidgetListService;

import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Date;

// -----------------------------------------------------------------------------
// Widget provider
// -----------------------------------------------------------------------------

public abstract class QuakeWidgetProvider extends AppWidgetProvider {

  
  // Pro can have multiple widgets, for Free only one is possible:
  public static int MAX_FREE_WIDGETS = 1;
  /**
   * ActivityWidgets picks between this and MAX_FREE_WIDGETS by premium access.
   */
  public static int MAX_PRO_WIDGETS = 3;

  // Max. list items to show
  public static final int maxListItems =
          MyApplication.hasPremiumAccess() ? 25 : 8;
  /**
   * Guards lastUpdateTime and updatePending, which requestUpdate callers and the posted
   * main-thread runnable both read and write.
   */
  private static final Object lock = new Object();

  /**
   * Like maxListItems, evaluated once when the class is initialized, so a later change in premium
   * access is not reflected in this process.
   */
  public static final int maxRefreshItems = MyApplication.hasPremiumAccess() ? 25 : 8;

  /**
   * Elapsed-realtime milliseconds at which the last redraw started; it stays 0 until the first
   * one, so a first request is normally far past the window and runs at once.
   */
  private static long lastUpdateTime;
  /**
   * True while a delayed redraw is posted, so further requests inside the window don't post
   * another.
   */
  private static boolean updatePending;

  // How many items to show depending on widget settings (e.g. size), between 1 and maxListItems
  static int itemCountFor(Bundle opts) {
      // Missing size options default to 0, which still yields one row.
      int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
      int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);

      // Estimate height of 1 row
      int rowHeight = 12;
      // 12 is reserved for the header before rows are counted; e.g. minH 110 gives (110 - 12) / 12
      // = 8 rows, minH 0 gives 1, and the result is then capped at maxListItems.
      int heightRest = Math.max(0, minH-12);
      int byHeight = Math.max(1, heightRest / rowHeight);

      return Math.min(maxListItems, byHeight);
  }


  /**
   * The flag is cleared and the time stamped under the lock before drawing, so a request arriving
   * during the draw is debounced against this redraw.
   */
  private static void runPendingUpdate(Context context, boolean refresh) {
    synchronized (lock) {
      updatePending = false;
      lastUpdateTime = SystemClock.elapsedRealtime();
    }
    updateAllWidgets(context, refresh);
  }

  // Debouncing: Update-Requests innerhalb von 800 ms werden zusammengefasst;
  // erst nach Ablauf der Verzögerung wird gezeichnet.
  // Es wird immer mit dem App-Context (applicationContext) gearbeitet.
  public static void requestUpdate(Context context, boolean refresh) {

      // Only the application context is captured by the delayed runnable, so a short-lived caller
      // context is not held for up to 800 ms.
      final Context app = context.getApplicationContext();
      long minInterval = 800;
      long now = SystemClock.elapsedRealtime();
      long dt;
      synchronized (lock) {
          dt = now - lastUpdateTime;
          // Example: last redraw at 1000 ms and a request at 1300 ms gives dt 300, so one redraw
          // is posted for 500 ms later. A request at 1500 ms finds it pending and is dropped with
          // its refresh flag; the posted redraw keeps the refresh value of the first request.
          if (dt < minInterval) {
              if (!updatePending) {
                  updatePending = true;
                  new Handler(Looper.getMainLooper()).postDelayed(
                          () -> runPendingUpdate(app, refresh),
                          minInterval - dt);
              }
              // else: already update pending → skip
              return;
          }
          // Stamped inside the lock so concurrent callers debounce against this redraw.
          lastUpdateTime = now;
      }
      // direkt ausführen
      updateAllWidgets(app, refresh);
  }

  private static void updateAllWidgets(Context context, boolean refresh) {

      if (context == null) return;
      final Context ctx = context.getApplicationContext();
      final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      final ComponentName cn = new ComponentName(ctx, QuakeWidget.class);
      final int[] ids = mgr.getAppWidgetIds(cn);
      // With no placed widgets there is nothing to draw.
      if (ids == null || ids.length == 0) return;

      for (int id : ids) {
          // Each widget is redrawn with the progress indicator; notifyAppWidgetViewDataChanged
          // then makes that widget's list factory reload its data.
          updateWidget(ctx, mgr, id, true, refresh);
          mgr.notifyAppWidgetViewDataChanged(id, R.id.lvAllEqItems);
      }
  }

  private static void updateWidget( Context ctx,
                                    AppWidgetManager mgr,
                                    int appWidgetId,
                                    boolean showProgress,
                                    boolean refresh) {
      RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_quakes);

      // ProgressBar einblenden
      if (showProgress) {
          // The spinner takes the refresh icon's place while the list reloads.
          rv.setViewVisibility(R.id.widgetRefresh, View.GONE);
          rv.setViewVisibility(R.id.widgetPrb, View.VISIBLE);
      }

      // DATUM
      Date cal = new Date();
      java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(ctx);
      String date = tf.format(cal);

      // Beschriftung kürzen, falls zu lang
      String lastUpdateLabel = ctx.getString(R.string.widget_last_update);
      // Labels over 20 characters are cut to 16 plus an ellipsis; e.g. a 25-character label
      // becomes 17 characters.
      final String shortLabel = lastUpdateLabel.length() > 20 ? lastUpdateLabel.substring(0, 16) + "…" : lastUpdateLabel;

      rv.setTextViewText(R.id.widgetTxtLastUpdate, shortLabel + ": " + date);
      rv.setViewVisibility(R.id.widgetTxtLastUpdate, View.VISIBLE);

      // --- Settings und Größe bestimmen
      WidgetConfigs.WidgetSettings s = WidgetConfigs.load(ctx, appWidgetId,
              MyApplication.getIntPrefOrZero("maxAge"));
      Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
      // An empty bundle makes itemCountFor fall back to one row.
      if (opts == null) opts = new Bundle(); // Sicherheitsnetz

      int itemCount = itemCountFor(opts);
      // The manual limit can only lower the size-based count: room for 8 with manual 5 gives 5,
      // with manual 12 gives 8.
      if(s.manualLimitEnabled) itemCount = Math.min(itemCount, Math.max(1, s.manualMaxItems));

      // --- Header je nach Titel-Einstellung einblenden
      // The header and titlerow views are shown mutually exclusively, depending on showTitle.
      rv.setViewVisibility(R.id.widgetHeader, s.showTitle ? View.VISIBLE : View.GONE);
      rv.setViewVisibility(R.id.titlerow, !s.showTitle ? View.VISIBLE : View.GONE);
      if (s.showTitle) {
          String name = s.name;
          if (name == null || name.trim().isEmpty()) name = ctx.getString(R.string.widget_default_title);
          rv.setTextViewText(R.id.title, name);
      }

      // Adapter am Serviceintent
      if (refresh) {
          final Intent svc = new Intent(ctx, WidgetListService.class);
          svc.putExtra("max_items", itemCount);
          // Widget-ID mitgeben
          svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
          // Encoding the intent into its data URI makes each widget's service intent distinct,
          // because Intent equality ignores extras; without it widgets could share one list
          // factory and its item count.
          svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
          rv.setRemoteAdapter(R.id.lvAllEqItems, svc);
          rv.setEmptyView(R.id.lvAllEqItems, R.id.boxTxtNoData);
      }

      // Klick-Verhalten
      Intent appIntent = new Intent(ctx, MainActivity.class);

      appIntent.putExtra("open_tab", "eq_list");
      // Widget-Typ an MainActivity übergeben
      appIntent.putExtra("widget_type", s.type);
      // locationId für den Location-Modus
      appIntent.putExtra("locationId", s.locationId);
      appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // The widget id as request code keeps each widget's template separate, so
      // FLAG_UPDATE_CURRENT doesn't overwrite another widget's widget_type or locationId; list
      // rows fill in this template.
      PendingIntent piList = PendingIntent.getActivity(ctx, appWidgetId, appIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      rv.setPendingIntentTemplate(R.id.lvAllEqItems, piList);

     // REFRESH-Intent → zurück an den Provider mit Action "rf"
      Intent updateIntent = new Intent(ctx, QuakeWidget.class);
      updateIntent.setAction("rf");
      updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      updateIntent.setData(Uri.parse("ve://widget/refresh/" + appWidgetId));
      // The per-widget data URI and the request code offset by 100000 keep refresh intents apart
      // from each other and from the list intents that use the bare id.
      PendingIntent piClick = PendingIntent.getBroadcast(ctx, appWidgetId + 100000, updateIntent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Both header and title row get the refresh click because only one of them is visible at a
      // time.
      rv.setOnClickPendingIntent(R.id.widgetHeader, piClick);
      rv.setOnClickPendingIntent(R.id.titlerow, piClick);

      mgr.updateAppWidget(appWidgetId, rv);
  }
}
