package com.garmetec.garmetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.render.MagnitudeRenderer;

/** Lenient parsing, units, distances and small formatting helpers. */
public final class ParseUtils {

	private static final double EARTH_RADIUS_KM = 6371.0;

	private ParseUtils() {}

	// ---- parsing: bad or missing input gives 0 (or the given default) ----

	public static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static int parseInt(String s) { return parseInt(s, 0); }

	public static int parseIntOrZero(String s) { return parseInt(s, 0); }

	public static int toInt(String s) { return parseInt(s, 0); }

	public static long parseLong(String s, long def) {
		if (s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double parseDouble(String s) {
		if (s == null) return 0;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static double parseDoubleOrZero(String s) { return parseDouble(s); }

	public static double toDouble(String s) { return parseDouble(s); }

	public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }

	/** Substring clipped to the string; "" for null. */
	public static String safeSubstring(String s, int start, int end) {
		if (s == null) return "";
		int from = Math.max(0, Math.min(start, s.length()));
		int to = Math.max(from, Math.min(end, s.length()));
		return s.substring(from, to);
	}

	/** Lower case, accents dropped, punctuation as single spaces: "Ölüdeniz, TR" gives "oludeniz tr". */
	public static String searchKey(String s) {
		if (s == null) return "";
		String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/** "Chile,Argentina" with " / " gives "Chile / Argentina". */
	public static String joinWithSeparator(String list, String separator) {
		if (list == null) return "";
		String[] parts = list.split("\\s*[,;|]\\s*");
		StringBuilder out = new StringBuilder();
		for (String p : parts) {
			if (p.isEmpty()) continue;
			if (out.length() > 0) out.append(separator);
			out.append(p);
		}
		return out.toString();
	}

	// ---- distances and units ----

	/** Great-circle distance in km (haversine). */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		return distanceKm(lat1, lon1, lat2, lon2);
	}

	private static boolean miles() { return MyApplication.isPrefEnabled("unitsMiles"); }

	public static String distanceUnit() { return miles() ? "mi" : "km"; }

	public static String getDistanceUnit() { return distanceUnit(); }

	public static String depthUnit() { return distanceUnit(); }

	/** km as "12 km", or in miles "7 mi". */
	public static String formatDistance(double km, boolean inMiles) {
		return inMiles ? String.format(Locale.US, "%.0f mi", km / 1.609344) : String.format(Locale.US, "%.0f km", km);
	}

	public static String formatCoords(double lat, double lon) {
		return String.format(Locale.US, "%.3f°%s, %.3f°%s", Math.abs(lat), lat >= 0 ? "N" : "S",
				Math.abs(lon), lon >= 0 ? "E" : "W");
	}

	/**
	 * Expected intensity (MMI) at an epicentral distance, from magnitude and depth (Bakun and
	 * Wentworth 1997: 3.67 + 1.17 M - 3.19 log10 of the hypocentral distance), within 0 to 12.
	 */
	public static double intensity(double magnitude, double depthKm, double distanceKm) {
		double hypo = Math.max(1.0, Math.sqrt(distanceKm * distanceKm + depthKm * depthKm));
		double mmi = 3.67 + 1.17 * magnitude - 3.19 * Math.log10(hypo);
		return Math.max(0, Math.min(12, mmi));
	}

	public static double intensityThreshold(double magnitude, double depthKm, double distanceKm) {
		return intensity(magnitude, depthKm, distanceKm);
	}

	// ---- time ----

	/** Epoch seconds in a time zone ("" = the device's); english gives English names. */
	public static String formatTime(long epochSeconds, String pattern, String timeZone, boolean english) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, english ? Locale.ENGLISH : Locale.getDefault());
		f.setTimeZone(isNullOrEmpty(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
		return f.format(new Date(epochSeconds * 1000L));
	}

	public static String formatLocalTime(long epochSeconds, String pattern) {
		return formatTime(epochSeconds, pattern, "", false);
	}

	public static String formatDate(long epochSeconds, String pattern, String timeZone, boolean english) {
		return formatTime(epochSeconds, pattern, timeZone, english);
	}

	// ---- countries ----

	/** English display name of an ISO country code; "" for none. */
	public static String countryName(String iso) {
		if (isNullOrEmpty(iso)) return "";
		return new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
	}

	public static String getCountryName(String iso) { return countryName(iso); }

	/** Placeholder flag: the country code in a framed box; null for no code. */
	public static Drawable getCountryFlag(String iso, Context context) {
		if (isNullOrEmpty(iso)) return null;
		return new CodeDrawable(iso.toUpperCase(Locale.ROOT), dpToPx(context, 24), dpToPx(context, 16));
	}

	public static Drawable getFlagDrawable(String iso, Context context) { return getCountryFlag(iso, context); }

	private static final class CodeDrawable extends Drawable {
		private final String code;
		private final int w, h;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CodeDrawable(String code, int w, int h) {
			this.code = code;
			this.w = w;
			this.h = h;
		}

		@Override
		public void draw(Canvas canvas) {
			android.graphics.Rect b = getBounds();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFE0E0E0);
			canvas.drawRect(b, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF606060);
			canvas.drawRect(b, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(b.height() * 0.6f);
			canvas.drawText(code, b.exactCenterX(), b.exactCenterY() + b.height() * 0.2f, paint);
		}

		@Override public int getIntrinsicWidth() { return w; }
		@Override public int getIntrinsicHeight() { return h; }
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	// ---- volcano icon ----

	/** Status colours: 2 alert red, 3 warning orange, 4 advisory yellow, 5 typical/1 green, else grey. */
	private static int statusColor(int status) {
		switch (status) {
			case 2: return 0xFFD32F2F;
			case 3: return 0xFFF57C00;
			case 4: return 0xFFFBC02D;
			case 1: case 5: return 0xFF388E3C;
			default: return 0xFF9E9E9E;
		}
	}

	/** A solid circle in the status colour, sizeDp across. */
	public static Bitmap getVolcanoIcon(Context context, int status, int sizeDp) {
		int size = Math.max(1, dpToPx(context, sizeDp));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(statusColor(status));
		new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return bitmap;
	}

	// ---- magnitudes and bars ----

	public static int magToProgress(double mag, double base) {
		return (int) Math.round((mag - base) * 10);
	}

	public static double progressToMag(int progress, double base) {
		return Math.round((base + progress / 10.0) * 10) / 10.0;
	}

	/** Linear: value in min..max onto 0..steps. */
	public static int valueToProgress(int value, int min, int max, int steps) {
		if (max <= min) return 0;
		long p = Math.round((value - min) * (double) steps / (max - min));
		return (int) Math.max(0, Math.min(steps, p));
	}

	public static int progressToValue(int progress, int min, int max, int steps) {
		if (steps <= 0) return min;
		return (int) Math.round(min + (max - min) * (double) progress / steps);
	}

	/** Spreads magnitudes from minMag up to 10 over the whole 0 to 10 range. */
	public static double scaleMagnitude(double mag, double minMag) {
		if (minMag >= 10) return mag;
		return Math.max(0, (mag - minMag) * 10.0 / (10.0 - minMag));
	}

	/** "ml" gives "Ml", "mww" gives "Mww". */
	public static CharSequence getMagTypeLabel(String magType) {
		if (isNullOrEmpty(magType)) return "";
		return Character.toUpperCase(magType.charAt(0)) + magType.substring(1);
	}

	/** The magnitude as "4.5", or "M4.5" with prefix. */
	public static void setMagText(TextView view, double mag, boolean prefix) {
		if (view == null) return;
		view.setText((prefix ? "M" : "") + String.format(Locale.US, "%.1f", mag));
	}

	/** The magnitude's colour step (MagnitudeRenderer) as a badge, text kept readable. */
	public static void setMagColor(TextView view, double mag) {
		if (view == null) return;
		MagnitudeRenderer.getInstance().applyMagColor(view.getContext(), view, (int) Math.floor(mag),
				MyApplication.isDarkMode(view.getContext()));
	}

	// ---- views ----

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Fades a view in (VISIBLE) or out (then GONE). */
	public static void animateVisibility(final View view, boolean show) {
		if (view == null) return;
		view.animate().cancel();
		if (show) SettingsUtils.fadeIn(view);
		else SettingsUtils.fadeOut(view, () -> {
			view.setVisibility(View.GONE);
			view.setAlpha(1f);
		});
	}

	/** Card style: a background that follows the day/night theme, raised if elevated. */
	public static void applyViewStyle(View view, boolean elevated) {
		if (view == null) return;
		view.setBackgroundColor(MyApplication.isDarkMode(view.getContext()) ? 0xFF212121 : Color.WHITE);
		if (elevated) view.setElevation(dpToPx(view.getContext(), 4));
	}

	/** A share chooser for subject, text and link (added unless the text already holds it). */
	public static Intent buildShareIntent(String subject, String text, String link) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, isNullOrEmpty(link) || text.contains(link) ? text : text + "\n" + link);
		return Intent.createChooser(send, subject);
	}
}
