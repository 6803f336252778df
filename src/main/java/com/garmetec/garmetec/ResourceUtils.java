package com.garmetec.garmetec;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResourceUtils {

	private static final Pattern DIGITS = Pattern.compile("-?[0-9]+");

	private ResourceUtils() {}

	/** A raw resource as UTF-8 text; "" if it cannot be read. */
	public static String readRaw(Context context, int rawId) {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The number of records in a raw resource, records split at sep: the rows its import stores,
	 * so a table with fewer does not hold the built-in data yet.
	 */
	public static int countRecords(Context context, int rawId, String sep) {
		int n = 0;
		for (String record : readRaw(context, rawId).split(sep)) if (!record.trim().isEmpty()) n++;
		return n;
	}

	/** The user id in the registration server's answer (its first number); 0 if none. */
	public static int parseUserId(String response) {
		if (response == null) return 0;
		Matcher m = DIGITS.matcher(response);
		return m.find() ? ParseUtils.parseInt(m.group()) : 0;
	}
}
