package util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a screen's content as a panel over the screen: on a landscape screen it takes widthRatio
 * of the width, otherwise heightRatio of the height. close() slides it out and then finishes the
 * activity without an exit animation. Handle and scroll content are the caller's to wire.
 */
public class SlidingPanel {

	private final Activity activity;
	private final View panel;
	private float widthRatio = 1f, heightRatio = 1f;
	private boolean closing;

	public SlidingPanel(Activity activity, View panel, View handle, View scroll) {
		this.activity = activity;
		this.panel = panel;
	}

	public void setWidthRatio(float ratio) {
		widthRatio = ratio;
		panel.post(this::applySize);
	}

	public void setHeightRatio(float ratio) {
		heightRatio = ratio;
		panel.post(this::applySize);
	}

	private boolean isLandscape() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.widthPixels > dm.heightPixels;
	}

	private void applySize() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = panel.getLayoutParams();
		if (lp == null) return;
		if (isLandscape()) lp.width = Math.round(dm.widthPixels * widthRatio);
		else lp.height = Math.round(dm.heightPixels * heightRatio);
		panel.setLayoutParams(lp);
	}

	public void close() {
		if (closing) return;
		closing = true;
		Runnable finish = () -> {
			activity.finish();
			activity.overridePendingTransition(0, 0);
		};
		if (isLandscape()) panel.animate().translationX(panel.getWidth()).setDuration(200).withEndAction(finish);
		else panel.animate().translationY(panel.getHeight()).setDuration(200).withEndAction(finish);
	}
}
