package com.garmetec.garmetec;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the handle of the wide layout's split: the left panel follows the finger within its
 * minimum widths and the width is saved on release. Letting go left of half the left minimum
 * collapses the left panel; a tap on the handle of a collapsed split expands it again.
 */
public class SplitDragListener implements View.OnTouchListener {

	private final MainActivity activity;
	private final View left;
	private final View container;
	private final View right;
	private final int minLeft;
	private final int minRight;

	public SplitDragListener(Activity activity, View left, View container, int minLeft, int minRight, View right) {
		this.activity = (MainActivity) activity;
		this.left = left;
		this.container = container;
		this.minLeft = minLeft;
		this.minRight = minRight;
		this.right = right;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int[] origin = new int[2];
		container.getLocationOnScreen(origin);
		int x = (int) event.getRawX() - origin[0];
		View divider = activity.findViewById(R.id.splitDivider);
		int dividerWidth = divider == null ? 0 : divider.getWidth();
		int width = container.getWidth();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (!activity.panelCollapsed)
					activity.applySplitWidths(left, right, dividerWidth, width,
							activity.clamp(x, minLeft, width - dividerWidth - minRight));
				return true;
			case MotionEvent.ACTION_UP:
				if (activity.panelCollapsed) activity.setPanelCollapsed(false);
				else if (x < minLeft / 2) activity.setPanelCollapsed(true);
				else MyApplication.putInt("split_left_px", activity.clamp(x, minLeft, width - dividerWidth - minRight));
				return true;
			default:
				return true;
		}
	}
}
