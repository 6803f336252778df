package app.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetec.garmetec.MyApplication;

/**
 * Colours magnitude labels and circles by magnitude, following the display prefs of the filter
 * screen (useColorGradient, noColorQuakeNames, useGradientFromCircles); refresh re-reads them.
 */
public class MagnitudeRenderer {

	private static MagnitudeRenderer instance;

	/** One colour per whole magnitude, 0 to 8 and above; the dark theme uses lighter tones. */
	private static final int[] LIGHT = {0xFF607D8B, 0xFF388E3C, 0xFF689F38, 0xFFAFB42B, 0xFFF9A825,
			0xFFEF6C00, 0xFFE64A19, 0xFFD32F2F, 0xFF8E0000};
	private static final int[] DARK = {0xFF90A4AE, 0xFF66BB6A, 0xFF9CCC65, 0xFFD4E157, 0xFFFFEE58,
			0xFFFFA726, 0xFFFF7043, 0xFFEF5350, 0xFFE57373};

	private boolean gradient, noColorNames, gradientFromCircles;

	public static synchronized MagnitudeRenderer getInstance() {
		if (instance == null) {
			instance = new MagnitudeRenderer();
			instance.refresh(null);
		}
		return instance;
	}

	public void refresh(Context context) {
		gradient = MyApplication.isPrefEnabled("useColorGradient");
		noColorNames = MyApplication.isPrefEnabled("noColorQuakeNames");
		gradientFromCircles = MyApplication.isPrefEnabled("useGradientFromCircles");
	}

	/** The colour of a magnitude: its step, or with smooth the blend towards the next step. */
	public int colorFor(double mag, boolean dark, boolean smooth) {
		int[] steps = dark ? DARK : LIGHT;
		int i = (int) Math.max(0, Math.min(steps.length - 1, Math.floor(mag)));
		if (!smooth || i == steps.length - 1) return steps[i];
		float f = (float) Math.max(0, Math.min(1, mag - i));
		int a = steps[i], b = steps[i + 1];
		return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
				Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
				Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
	}

	/** The colour step of magBucket as a badge: coloured background, readable text. */
	public void applyMagColor(Context context, TextView label, int magBucket, boolean dark) {
		badge(label, colorFor(magBucket, dark, false), false);
	}

	/**
	 * raw picks the colour, scaled the size of the circle. With colorText only the text is
	 * coloured (unless noColorQuakeNames), otherwise the label becomes a badge, round when circles
	 * are on and there is no circle view. A given circle view shows a circle only with circles on.
	 */
	public void render(Context context, TextView label, View circleView, double scaled, double raw,
					   boolean dark, boolean circles, boolean colorText) {
		int color = colorFor(raw, dark, gradient || (circles && gradientFromCircles));
		if (colorText) {
			if (!noColorNames) label.setTextColor(color);
		} else {
			badge(label, color, circles && circleView == null);
		}
		if (circleView == null) return;
		circleView.setVisibility(circles ? View.VISIBLE : View.GONE);
		if (!circles) return;
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		circleView.setBackground(d);
		int px = Math.round((10 + 4 * (float) Math.max(0, scaled)) * context.getResources().getDisplayMetrics().density);
		ViewGroup.LayoutParams lp = circleView.getLayoutParams();
		if (lp != null) {
			lp.width = lp.height = px;
			circleView.setLayoutParams(lp);
		}
	}

	private static void badge(TextView label, int color, boolean round) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
		d.setCornerRadius(8f);
		d.setColor(color);
		label.setBackground(d);
		// dark text on the light tones keeps the number readable
		double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		label.setTextColor(lum > 150 ? Color.BLACK : Color.WHITE);
	}
}
