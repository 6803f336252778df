/*
 * Supplies the rows of a home-screen quake list widget. onGetViewFactory makes a Factory for the
 * widget id and row limit carried in the intent. Each time the widget asks for fresh data,
 * onDataSetChanged loads that widget's settings, runs select over the stored rows and then swaps
 * the progress bar for the refresh view. getViewAt renders each row from the list cached by the
 * last refresh.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garmetec.garmetec.EqListFragment;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;
import com.garmetec.garmetec.aq_widget.WidgetConfigs;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeArea;
import app.location.LocationHelper;

/**
 * Feeds a widget's list: the stored quakes its settings select, newest first, up to its row count.
 */
public class WidgetListService extends RemoteViewsService {

  /** Distance in km that counts as "near me" for widget type 1. */
  static final double NEAR_KM = 500;

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
      // Missing extras fall back to widget id 0 and a single row.
      return new Factory(getApplicationContext(),
              intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0),
              intent.getIntExtra("max_items", 1));
  }

  /** The quakes a widget with these settings shows, at most max: newest first, or with sorting 1 strongest first. */
  static List<Quake> select(WidgetConfigs.WidgetSettings s, int max) {
      // The cut-off is in epoch seconds. With maxAgeSec 86400, only quakes from the last day pass.
      long since = System.currentTimeMillis() / 1000 - s.maxAgeSec;
      // Only type 2 widgets test a stored area. When findById gives null, the area test below is
      // skipped.
      QuakeArea area = s.type == 2 ? QuakeArea.findById(s.locationId) : null;
      List<Quake> out = new ArrayList<>();
      for (Quake q : DatabaseHelper.queryRows("earthquakes", "parentid=0")) {
          // Magnitude and age filters apply to every type. After them, type 0 checks the region
          // settings, type 1 checks the distance from the device location, and a found area checks
          // its radius.
          if (q.magnitude < s.minMag || q.time < since) continue;
          if (s.type == 0 && !EqListFragment.inRegion(q, s.filterMode, s.continent, s.country, s.stateUS, s.stateCA, s.stateAU)) continue;
          // A quake 600 km from the device is dropped, and one 450 km away is kept.
          if (s.type == 1 && ParseUtils.distanceKm(LocationHelper.getLatitude(), LocationHelper.getLongitude(), q.latitude, q.longitude) > NEAR_KM) continue;
          if (area != null && ParseUtils.distanceKm(area.latitude, area.longitude, q.latitude, q.longitude) > area.radiusKm) continue;
          out.add(q);
      }
      // Any sorting other than 1 keeps the order in which the rows were read.
      if (s.sorting == 1) out.sort((a, b) -> Double.compare(b.magnitude, a.magnitude));
      // The cap is the smaller of the caller's max and the widget's maxNum. With 12 matches, max
      // 10 and maxNum 5, five rows are returned. The result is a subList view of out.
      return out.subList(0, Math.min(out.size(), Math.min(max, s.maxNum)));
  }

  static class Factory implements RemoteViewsFactory {
      private final Context ctx;
      private final int widgetId, maxItems;
      /**
       * Starts empty, so getCount is 0 until the first onDataSetChanged.
       */
      private List<Quake> quakes = new ArrayList<>();

      Factory(Context ctx, int widgetId, int maxItems) {
          this.ctx = ctx;
          this.widgetId = widgetId;
          this.maxItems = maxItems;
      }

      @Override public void onCreate() { }

      @Override
      public void onDataSetChanged() {
          quakes = select(WidgetConfigs.load(ctx, widgetId, MyApplication.getIntPrefOrZero("maxAge")), maxItems);
          // the list is there: the provider's progress bar gives way to the refresh view
          RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_quakes);
          rv.setViewVisibility(R.id.widgetPrb, View.GONE);
          rv.setViewVisibility(R.id.widgetRefresh, View.VISIBLE);
          // A partial update changes only these two visibilities and keeps the widget's other
          // views as they are.
          AppWidgetManager.getInstance(ctx).partiallyUpdateAppWidget(widgetId, rv);
      }

      @Override public void onDestroy() { quakes.clear(); }

      @Override public int getCount() { return quakes.size(); }

      @Override
      public RemoteViews getViewAt(int position) {
          Quake q = quakes.get(position);
          RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
          // Locale.US keeps a point as the decimal mark. A magnitude of 4.46 shows as "4.5".
          row.setTextViewText(R.id.widgetRowMag, String.format(java.util.Locale.US, "%.1f", q.magnitude));
          row.setTextViewText(R.id.widgetRowPlace, q.location);
          row.setTextViewText(R.id.widgetRowTime, ParseUtils.formatLocalTime(q.time, "HH:mm"));
          // An empty fill-in intent, so a row tap adds no extras to the list's click intent.
          row.setOnClickFillInIntent(R.id.widgetRow, new Intent());
          return row;
      }

      /**
       * Returning null lets the framework show its default loading view.
       */
      @Override public RemoteViews getLoadingView() { return null; }

      @Override public int getViewTypeCount() { return 1; }

      @Override public long getItemId(int position) { return quakes.get(position).id; }

      /**
       * Ids come from the quake id, so the host can match rows across refreshes.
       */
      @Override public boolean hasStableIds() { return true; }
  }
}
