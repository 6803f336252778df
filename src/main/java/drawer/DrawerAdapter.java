/*
 * Wraps a list of DrawerItem for a list view and builds each row as one TextView with the icon on
 * its left. A row handed back for reuse is only given new text and a new icon, so the sizing work
 * runs once for each new view.
 */
package drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Shows the drawer items as rows of icon and label. */
public class DrawerAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<DrawerItem> items;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes that any recycled view came from this adapter, which only ever returns
		// plain TextViews.
		TextView row = (TextView) convertView;
		if (row == null) {
			// Sizes are in dp scaled by screen density. At density 2, the 48 dp minimum height
			// becomes 96 px and the 16 dp side padding becomes 32 px.
			float d = context.getResources().getDisplayMetrics().density;
			row = new TextView(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinHeight((int) (48 * d));
			row.setPadding((int) (16 * d), 0, (int) (16 * d), 0);
			row.setCompoundDrawablePadding((int) (24 * d));
			row.setTextSize(15);
		}
		DrawerItem item = items.get(position);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
		return row;
	}
}
