/*
 * Rewrites kilometre figures inside free text as whole miles and leaves the rest of the text
 * unchanged.
 */
package util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UnitConverter {

	private static final Pattern NUMBER_KM = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*km");

	private UnitConverter() {}

	/** Rewrites each "N km" in a distance text as miles: "100 km" gives "62 mi". */
	public static String toMiles(String kmText) {
		if (kmText == null) return "";
		Matcher m = NUMBER_KM.matcher(kmText);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// A decimal comma is read as a point, so "12,5 km" gives 12.5, which divides to 7.77
			// and rounds to "8 mi".
			double km = Double.parseDouble(m.group(1).replace(',', '.'));
			m.appendReplacement(out, String.format(Locale.US, "%d mi", Math.round(km / 1.609344)));
		}
		m.appendTail(out);
		return out.toString();
	}
}
