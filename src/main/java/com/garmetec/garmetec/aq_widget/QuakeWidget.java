package com.garmetec.garmetec.aq_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmetec.garmetec.MyApplication;

/**
 * The home-screen widget declared in the manifest: draws through QuakeWidgetProvider, reloads on
 * "rf" (header tap) and after a pin, and frees a widget's settings slot when it is removed.
 */
public class QuakeWidget extends QuakeWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
      requestUpdate(context, true);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
      String action = intent.getAction();
      if ("rf".equals(action)) {
          // fresh quakes for the widget (task 16; the list reloads again once they are stored)
          MyApplication.runTask(16);
          requestUpdate(context, true);
      } else if ("com.garmetec.aq_widget.PIN_SUCCESS".equals(action)) {
          requestUpdate(context, true);
      }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
      requestUpdate(context, true);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
      for (int id : ids) WidgetConfigs.remove(id);
  }
}
