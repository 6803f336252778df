/*
 * Lists the widgets placed on the home screen for ActivityWidgets and passes taps back to it. A
 * tap on the row calls onWidgetChoice with choice 1, and a tap on the row's info view calls it
 * with choice 0. setItems swaps in a new list and redraws.
 */
package widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetec.garmetec.R;
import com.garmetec.garmetec.aq_widget.ActivityWidgets;
import com.garmetec.garmetec.aq_widget.WidgetItem;

import java.util.List;

/** The placed widgets on ActivityWidgets: a tap opens the widget's settings, "?" explains widgets. */
public class WidgetListAdapter extends BaseAdapter {

  private final ActivityWidgets activity;
  /**
   * Not final, because setItems replaces the reference. The adapter holds the caller's list as
   * given.
   */
  private List<WidgetItem> items;

  public WidgetListAdapter(ActivityWidgets activity, List<WidgetItem> items) {
      this.activity = activity;
      this.items = items;
  }

  public void setItems(List<WidgetItem> items) {
      this.items = items;
      notifyDataSetChanged();
  }

  @Override public int getCount() { return items.size(); }

  @Override public WidgetItem getItem(int position) { return items.get(position); }

  /**
   * The id is the widget id, so a row's id stays with its widget rather than its position.
   */
  @Override public long getItemId(int position) { return items.get(position).widgetId; }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused. The listeners are set again on every bind, so a reused row calls
      // back with the widget it shows now, not the widget it showed before.
      View v = convertView != null ? convertView
              : LayoutInflater.from(activity).inflate(R.layout.widget_list_item, parent, false);
      WidgetItem item = getItem(position);
      ((TextView) v.findViewById(R.id.widgetItemTitle)).setText(item.title);
      ((TextView) v.findViewById(R.id.widgetItemSubtitle)).setText(item.subtitle);
      v.setOnClickListener(x -> activity.onWidgetChoice(item.widgetId, 1));
      v.findViewById(R.id.widgetItemInfo).setOnClickListener(x -> activity.onWidgetChoice(item.widgetId, 0));
      return v;
  }
}
