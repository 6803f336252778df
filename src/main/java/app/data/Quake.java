package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import java.util.Locale;

/**
 * One earthquake: parsed from a feed line ({@link QuakeLineParser}) or read from a row of the
 * earthquakes / earthquakes_archive tables.
 */
public class Quake {

	/** Source id of preliminary, not yet confirmed solutions. */
	public static final int SOURCE_UNCONFIRMED = 57;
	/** Base of the web pages for single quakes (shared, not fetched by the app). */
	public static final String LINK_BASE = "https://www.feed-host.example/quake/";

	/** Quakes in the list (parentid=0) after the last feed import, and those at or above its floor. */
	public static int totalCount, filteredCount;

	public int id;
	/** 0 = earthquake. */
	public int type;
	public boolean hidden;
	public double magnitude;
	/** Epoch seconds. */
	public long time, updateTime;
	/** >0: this record refers to another quake (stored as parentid). */
	public int linkedId;
	public boolean felt;
	public double latitude, longitude;
	/** km to the user's last position; 0 when unknown. */
	public double distance;
	public String distanceText = "";
	public double depth;
	/** Expected intensity at the user's position. */
	public double intensity;
	/** Magnitude type, e.g. "ml". */
	public String magType = "";
	public int sourceId;
	public String sourceName = "";
	public String location = "";
	public boolean wFlag;
	public String countryCode = "";
	public String note = "";
	public int reportCount, commentCount, score, photoCount, videoCount;
	public String locationKey = "";
	public int volcanoId;
	public boolean isPreliminary, isUpdated;

	public boolean isUnconfirmed() {
		return sourceId == SOURCE_UNCONFIRMED;
	}

	/**
	 * Parses a quake feed and stores its records in table earthquakes (upsert by uid).
	 * <p>
	 * Feed format: one record per line ('\n', '\r' ignored), each in the full layout that
	 * {@link QuakeLineParser#parse} reads (uid$felt$updateTime$linkedId$time$mag*10$magType$depth*10$
	 * sourceId$sourceName$lat$lon$location$w$countryCode$reports$comments$score$photos$videos).
	 * Lines it rejects, and bare ids (no '$', nothing to store), are skipped.
	 *
	 * @param useLocation whether to compute distance and intensity from the user's last position
	 * @param minLevel    records below this magnitude are not stored (linked records always are)
	 * @return the result, or null when the body holds no record
	 */
	public static ParseResult parseQuakes(String body, Context context, boolean useLocation, int minLevel) {
		if (body == null) return null;
		ParseResult result = saveAll(body, "earthquakes", useLocation, minLevel);
		if (result.added + result.updated + result.rejected == 0) return null;
		totalCount = DatabaseHelper.countRows("earthquakes", "parentid=0");
		filteredCount = DatabaseHelper.countRows("earthquakes", "parentid=0 AND mag>=?", String.valueOf(minLevel));
		if (result.added > 0)
			result.message = context.getResources().getQuantityString(R.plurals.quakes_new, result.added, result.added);
		DatabaseHelper.getInstance().quakesChanged();
		return result;
	}

	/**
	 * Parses the records of body (one a line) and stores them into table in one transaction, each
	 * replacing the row with its uid; records below minLevel are skipped (linked records never are).
	 */
	public static ParseResult saveAll(String body, String table, boolean useLocation, int minLevel) {
		double lat = useLocation ? MyApplication.getDoublePref("lastLat") : 0;
		double lon = useLocation ? MyApplication.getDoublePref("lastLon") : 0;
		ParseResult result = new ParseResult();
		SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase("parseQuakes");
		db.beginTransaction();
		try {
			for (String line : body.split("\n")) {
				if (line.indexOf('$') < 0) continue;
				Quake q = QuakeLineParser.parse(line, false, 0, 0L, 0L, useLocation, lat, lon);
				if (q == null) {
					result.rejected++;
					continue;
				}
				if (q.linkedId <= 0 && q.magnitude < minLevel) continue;
				int r = save(table, q);
				if (r > 0) result.added++;
				else if (r < 0) result.updated++;
				if (q.time > result.latestTime) result.latestTime = q.time;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseHelper.getInstance().releaseDatabase("parseQuakes");
		}
		return result;
	}

	/**
	 * Inserts the quake into the table, or updates the row with its uid.
	 *
	 * @return 1 inserted, -1 updated, 0 failed
	 */
	public static int save(String table, Quake q) {
		ContentValues v = toValues(q);
		if (DatabaseHelper.update(table, "uid=?", v, String.valueOf(q.id)) > 0) return -1;
		return DatabaseHelper.insert(table, v) > 0 ? 1 : 0;
	}

	public static ContentValues toValues(Quake q) {
		ContentValues v = new ContentValues();
		v.put("uid", q.id);
		v.put("parentid", q.linkedId);
		v.put("felt_it", q.felt ? 1 : 0);
		v.put("time", q.time);
		v.put("updatetime", q.updateTime);
		v.put("mag", q.magnitude);
		v.put("magtype", q.magType);
		v.put("depth", q.depth);
		v.put("sourceid", q.sourceId);
		v.put("sourcename", q.sourceName);
		v.put("lat", q.latitude);
		v.put("lon", q.longitude);
		v.put("location", q.location);
		v.put("wflag", q.wFlag ? 1 : 0);
		v.put("countrycode", q.countryCode);
		v.put("reports", q.reportCount);
		v.put("comments", q.commentCount);
		v.put("score", q.score);
		v.put("photos", q.photoCount);
		v.put("videos", q.videoCount);
		v.put("locationkey", q.locationKey);
		v.put("type", q.type);
		v.put("hidden", q.hidden ? 1 : 0);
		v.put("volcanoid", q.volcanoId);
		return v;
	}

	/** Reads the current row of an earthquakes table; distance and intensity from the user's last position. */
	public static Quake fromCursor(Cursor c) {
		Quake q = new Quake();
		q.id = c.getInt(c.getColumnIndexOrThrow("uid"));
		q.linkedId = c.getInt(c.getColumnIndexOrThrow("parentid"));
		q.felt = c.getInt(c.getColumnIndexOrThrow("felt_it")) > 0;
		q.time = c.getLong(c.getColumnIndexOrThrow("time"));
		q.updateTime = c.getLong(c.getColumnIndexOrThrow("updatetime"));
		q.magnitude = c.getDouble(c.getColumnIndexOrThrow("mag"));
		q.magType = str(c, "magtype");
		q.depth = c.getDouble(c.getColumnIndexOrThrow("depth"));
		q.sourceId = c.getInt(c.getColumnIndexOrThrow("sourceid"));
		q.sourceName = str(c, "sourcename");
		q.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
		q.longitude = c.getDouble(c.getColumnIndexOrThrow("lon"));
		q.location = str(c, "location");
		q.wFlag = c.getInt(c.getColumnIndexOrThrow("wflag")) > 0;
		q.countryCode = str(c, "countrycode");
		q.reportCount = c.getInt(c.getColumnIndexOrThrow("reports"));
		q.commentCount = c.getInt(c.getColumnIndexOrThrow("comments"));
		q.score = c.getInt(c.getColumnIndexOrThrow("score"));
		q.photoCount = c.getInt(c.getColumnIndexOrThrow("photos"));
		q.videoCount = c.getInt(c.getColumnIndexOrThrow("videos"));
		q.locationKey = str(c, "locationkey");
		q.type = c.getInt(c.getColumnIndexOrThrow("type"));
		q.hidden = c.getInt(c.getColumnIndexOrThrow("hidden")) > 0;
		q.volcanoId = c.getInt(c.getColumnIndexOrThrow("volcanoid"));
		q.isPreliminary = q.isUnconfirmed();
		q.isUpdated = q.updateTime > 0;
		double lat = MyApplication.getDoublePref("lastLat"), lon = MyApplication.getDoublePref("lastLon");
		if (lat != 0 || lon != 0) {
			q.distance = ParseUtils.distanceKm(lat, lon, q.latitude, q.longitude);
			q.distanceText = Math.round(q.distance) + " km";
			if (q.magnitude > 2.1) q.intensity = ParseUtils.intensity(q.magnitude, q.depth, q.distance);
		}
		return q;
	}

	/** The text of the column, "" for null. */
	static String str(Cursor c, String col) {
		String s = c.getString(c.getColumnIndexOrThrow(col));
		return s != null ? s : "";
	}

	/** The quake with this uid from earthquakes, else from earthquakes_archive, else null. */
	public static Quake getById(int id) {
		for (String table : new String[]{"earthquakes", "earthquakes_archive"}) {
			Cursor c = DatabaseHelper.findOne(table, "uid=?", String.valueOf(id));
			if (c != null) {
				try {
					return fromCursor(c);
				} finally {
					DatabaseHelper.closeCursor(c);
				}
			}
		}
		return null;
	}

	/** The location, with the unconfirmed prefix when asked and the quake is unconfirmed. */
	public static CharSequence formatTitle(Context context, Quake q, boolean withPrefix) {
		if (withPrefix && q.isUnconfirmed())
			return context.getString(R.string.quake_unconfirmed) + ": " + q.location;
		return q.location;
	}

	/** Depth in the display unit, e.g. "10.5 km" or "6.5 mi". */
	public static String formatDepth(Quake q) {
		if (MyApplication.isPrefEnabled("unitsMiles"))
			return String.format(Locale.ENGLISH, "%.1f mi", q.depth / 1.609344);
		return String.format(Locale.ENGLISH, "%.1f km", q.depth);
	}

	/** Web page of the quake; with reports: its felt-reports section. */
	public static String getLink(Quake q, boolean reports) {
		return LINK_BASE + q.id + (reports ? "#reports" : "");
	}

	/** The link, preceded by magnitude and location when withTitle. */
	public static String buildShareText(Quake q, boolean withTitle) {
		return withTitle ? "M" + q.magnitude + " " + q.location + " " + getLink(q, false) : getLink(q, false);
	}

	/** Short title for notifications, e.g. "Unconfirmed: M4.5", with the location when asked. */
	public static String describe(Context context, Quake q, boolean withLocation) {
		String s = "M" + q.magnitude;
		if (q.isUnconfirmed()) s = context.getString(R.string.quake_unconfirmed) + ": " + s;
		return withLocation ? s + " " + q.location : s;
	}
}
