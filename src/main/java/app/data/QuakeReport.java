/*
 * Stores earthquake reports in two tables, own_reports and quake_reports, and imports server data
 * into them. The save methods update a matching row when one exists and insert otherwise;
 * getByWhere reads one row and picks its mapper by table name. importEqReports and
 * importDeletedData parse @-separated records of $-separated fields. The static pendingCount rises
 * with each new quake_reports insert and falls with deletions and rolled-back imports, and
 * markDeleted also clears felt_it on related earthquakes rows.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import util.Logger;

/**
 * Describes user's report for an earthquake (whether it was felt or not and the intensity e.t.c.)
 */
public class QuakeReport
{
	/**
	 * unique id in the local DB
	 */
	public long rowId;
	/**
	 * server id
	 */
	public int uid;
	/**
	 * id for the earthquake
	 */
	public int quakeId;
	public int time;
	public int createdDate;
	public double lat;
	public double lon;
	public double mag;
	public String loc;
	public String description;

	public int intensity;
	public int duration;
	public int motion;
	public int status;
	public String accessCode;
	public boolean synced;
	/**
	 * whether the user confirmed it's a report for that quake
	 */
	public boolean isConfirmed;
	public int checked;
	public boolean deleted;

	/**
	 * Shared by all callers and never reset here: raised per new quake_reports insert, lowered per
	 * row-removing record in importDeletedData and by the count of a rolled-back importEqReports.
	 */
	public static int pendingCount;

	/**
	 * A new report has mag 3, an empty accessCode and a 0,0 location, which hasValidLocation
	 * rejects until real coordinates are set.
	 */
	public QuakeReport()
	{
		lat = lon  = 0;
		deleted = false;
		synced = false;
		isConfirmed = false;
		rowId = 0;
		mag = 3D;
		accessCode = "";
		checked = 0;
		status = 0;
	}

	/**
	 * Upserts into own_reports and returns the first matched row's _id on update, or the insert
	 * result otherwise. A positive quakeId matches non-deleted rows by quakeid; otherwise a
	 * positive uid matches by uid; when both are 0 or less it always inserts. Every matching
	 * non-deleted row is updated, and checked is reset to 0.
	 */
	public static long saveOwnReport(int uid, int quakeId, int time, int createdDate,
		double lat, double lon, double mag, int intensity, String loc, String description, boolean isConfirmed,
		int duration, int motion, String accessCode, int status)
	{
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("quakeid", quakeId);
		values.put("is_confirmed", isConfirmed ? 1 : 0);
		values.put("checked", 0);
		values.put("deleted", 0);
		values.put("time", time);
		values.put("crdate", createdDate);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("mag", mag);
		values.put("intensity", intensity);
		values.put("motion", motion);
		values.put("duration", duration);
		values.put("description", description);
		values.put("loc", loc);
		values.put("accesscode", accessCode);
		values.put("status", status);
		long rowId = 0;

		if (uid > 0 || quakeId > 0)
		{
			// search by quake id if given, else by uid
			String where = "";
		    // Ends up true exactly when quakeId is positive, so the update uses the same condition
		    // as the lookup.
		    boolean isQuakeId = true;
			if (quakeId > 0)
			{
				where = "deleted=0 AND quakeid=" + quakeId;
				isQuakeId = true;
			}
			else if (uid > 0)
			{
				where = "deleted=0 AND uid=" + uid;
				isQuakeId = false;
			}

			Cursor c = DatabaseHelper.queryFirst("own_reports", where);
			if (c != null)
			{
				try
				{
					rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
					// Like the lookup, the update leaves deleted rows as they are.
					if (isQuakeId)
					{
						where = "deleted=0 AND quakeid=" + quakeId;
						DatabaseHelper.update("own_reports", where, values);
					}
					else if (uid > 0)
					{
						where = "deleted=0 AND uid=" + uid;
						DatabaseHelper.update("own_reports", where, values);
					}
				}
				finally
				{
					DatabaseHelper.closeCursor(c);
				}
				return rowId;
			}
		}

		rowId = DatabaseHelper.insert("own_reports", values);
		return rowId;
	}

	/**
	 * Upserts into quake_reports keyed by uid. A uid that already exists, whatever its deleted
	 * flag, is updated and 0 is returned, so only a positive result means a new row; a uid of 0 or
	 * less always inserts, and an insert result of 0 or less also returns 0.
	 */
	public static long saveQuakeReport(int uid, int quakeId, int time, double lat, double lon,
		double mag, int intensity, String loc, String description)
	{
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("quakeid", quakeId);
		// Resetting deleted to 0 means an update revives a row that was marked deleted.
		values.put("deleted", 0);
		values.put("time", time);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("mag", mag);
		values.put("intensity", intensity);
		values.put("description", description);
		values.put("loc", loc);

		if (uid > 0)
		{
			Cursor c = DatabaseHelper.queryFirst("quake_reports", "uid=" + uid);
			if (c != null)
			{
				try
				{
					String where = "uid=" + uid;
					DatabaseHelper.update("quake_reports", where, values);
				}
				finally
				{
					DatabaseHelper.closeCursor(c);
				}
				getByUid(uid, "quake_reports");
				return 0;
			}

		}

		long rowId = DatabaseHelper.insert("quake_reports", values);
		if (rowId > 0)
		{
			// Counted only for new rows; the event is sent only when not premium and a notifier is
			// set.
			QuakeReport.pendingCount++;
			if (!MyApplication.isPremium() && DatabaseHelper.getInstance().notifier != null)
			{
				DatabaseHelper.getInstance().notifier.sendEvent(2, 0);
			}
		}
		return (rowId > 0) ? rowId : 0;
	}

	public static QuakeReport getByUid(int uid, String table)
	{
		String where = "uid=" + uid;
		return getByWhere(table, where, "");
	}

	/**
	 * Returns null when nothing matches or mapping throws; the exception is logged with table and
	 * where. Only the exact name own_reports uses fromOwnCursor; any other table gets
	 * fromQuakeCursor.
	 */
	public static QuakeReport getByWhere(String table, String where, String orderBy)
	{
		QuakeReport result = null;
		Cursor c = DatabaseHelper.queryFirstOrdered(table, where, orderBy);
		if (c == null)
			return null;
		try
		{
			if (table.equals("own_reports"))
				result = fromOwnCursor(c);
			else
				result = fromQuakeCursor(c);
		}
		catch (Exception e)
		{
			Logger.error("getByWhere failed on " + table + ", where=" + where + " " + e);
		}
		finally
		{
			DatabaseHelper.closeCursor(c);
		}

		return result;
	}

	/**
	 * @return NULL if earthquake not found
	 */
	public static QuakeReport getOwnReportByQuakeId(int quakeId)
	{
		// Rows marked deleted are skipped, so a deleted own report reads as not found.
		String where = "quakeid=" + quakeId + " AND deleted=0";
		return getByWhere("own_reports", where, "");
	}

	/**
	 * Every column must exist, since getColumnIndexOrThrow throws otherwise; getByWhere catches
	 * that. A null cursor yields a default report, not null.
	 */
	public static final QuakeReport fromOwnCursor(Cursor cursor)
	{
		QuakeReport result = new QuakeReport();
		if (cursor == null)
			return result;

		result.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		result.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
		result.quakeId = cursor.getInt(cursor.getColumnIndexOrThrow("quakeid"));
		result.createdDate = cursor.getInt(cursor.getColumnIndexOrThrow("crdate"));
		result.status =  cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		result.isConfirmed = cursor.getInt(cursor.getColumnIndexOrThrow("is_confirmed")) > 0;
		result.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0;
		result.checked = cursor.getInt(cursor.getColumnIndexOrThrow("checked"));
		result.intensity = cursor.getInt(cursor.getColumnIndexOrThrow("intensity"));
		result.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
		result.motion = cursor.getInt(cursor.getColumnIndexOrThrow("motion"));

		result.time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
		result.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
		result.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
		result.mag = cursor.getDouble(cursor.getColumnIndexOrThrow("mag"));
		result.loc = cursor.getString(cursor.getColumnIndexOrThrow("loc"));
		result.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		result.accessCode = cursor.getString(cursor.getColumnIndexOrThrow("accesscode"));
		return result;
	}

	/**
	 * Reads the quake_reports columns only, so status, accessCode and the other fields keep
	 * their constructor defaults.
	 */
	public static final QuakeReport fromQuakeCursor(Cursor cursor)
	{
		QuakeReport result = new QuakeReport();
		if (cursor == null)
			return result;

		result.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		result.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
		result.quakeId = cursor.getInt(cursor.getColumnIndexOrThrow("quakeid"));
		result.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0;
		result.intensity = cursor.getInt(cursor.getColumnIndexOrThrow("intensity"));
		result.time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
		result.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
		result.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
		result.mag = cursor.getDouble(cursor.getColumnIndexOrThrow("mag"));
		result.loc = cursor.getString(cursor.getColumnIndexOrThrow("loc"));
		result.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		return result;
	}

	/**
	 * Ranges are inclusive, so lat 90 and lon -180 pass while lat 91 fails; exactly 0,0 is treated
	 * as no location.
	 */
	public static boolean hasValidLocation(QuakeReport felt)
	{
		if (felt.lat < -90 || felt.lat > 90 || felt.lon < -180 || felt.lon > 180)
			return false;
		return !(felt.lat == 0 && felt.lon == 0);
	}

	/**
	 * @return true if the report has a valid location and its intensity is at most 2 above the
	 * intensity expected at that distance from the quake
	 */
	public static boolean isFeltWithinRange(QuakeReport quakeReport, Quake quake)
	{
		if (!hasValidLocation(quakeReport))
			return false;
		double dist = ParseUtils.distance(quakeReport.lat, quakeReport.lon, quake.latitude, quake.longitude);
		double expectedIntensity = ParseUtils.intensityThreshold(quake.magnitude, quake.depth, dist);
		// Example: an expected intensity of 3.4 accepts reported intensities up to 5, since 5 is
		// not above 5.4, and rejects 6.
		return !(quakeReport.intensity > expectedIntensity + 2);
	}

	/**
	 * Looser than hasValidLocation: no range check, and both coordinates within 0.1 of zero count
	 * as missing, so 0.05,0.05 gives false while lat 200 gives true.
	 */
	public static boolean hasLocation(QuakeReport report)
	{
		return Math.abs(report.lat) > 0.1 || Math.abs(report.lon) > 0.1;
	}

	/**
	 * @return number of deleted records
	 */
	public static int importDeletedData(String data)
	{
		// data must not be null. Example: "12$1@7$0" deletes earthquakes uid 12 if its felt_it is
		// 0, and quake_reports uid 7.
		DatabaseHelper.getInstance().openDatabase("parseDeletedData EQReports");

		String[] items = data.split("@");
		// Java's split drops trailing empty strings, so only input of @ characters alone, such as
		// "@@", gives no items; an empty string gives one empty item, which the field-count check
		// skips.
		if (items.length == 0)
		{
			DatabaseHelper.getInstance().releaseDatabase("parseDeletedData");
			return 0;
		}
		int result = 0;

		for (int i = 0; i < items.length; i++)
		{
			String[] fields = items[i].split("\\$");
			if (fields.length != 2)
				continue;
			int id = ParseUtils.parseIntOrZero(fields[0]);
		    if (id == 0)
				continue; // invalid record id
			int earthquakeFlag = ParseUtils.parseIntOrZero(fields[1]);

			String where;
			String table;
			if (earthquakeFlag == 1)
			{
				table = "earthquakes";
				where = "uid=" + id + " AND felt_it=0";
			}
			else
			{
				table = "quake_reports";
				where = "uid=" + id;
			}

			int affectedRows = DatabaseHelper.delete(table, where);
			// A record counts, and lowers pendingCount, only if its delete removed at least one
			// row, in either table.
			if (affectedRows > 0)
			{
				result++;
				pendingCount--;
			}
		}

		DatabaseHelper.getInstance().releaseDatabase("parseDeletedData");
		return result;
	}

	/**
	 * Expects nine $-separated fields per @-separated record: uid, quakeId, time, lat, lon,
	 * location, intensity, description, mag. Records with another field count or out-of-range
	 * coordinates are skipped. All writes share one transaction, so an exception rolls back the
	 * batch and nothing is counted. Only new inserts are counted, since updates return 0.
	 */
	public static int importEqReports(String data)
	{
		int result = 0;
		// A null database returns 0 before any transaction begins.
		SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase("R");
		if (db == null)
			return 0;

		db.beginTransaction();
		try
		{
			String[] items = data.split("@");
			for (int i = 0; i < items.length; i++)
			{
				String[] fields = items[i].split("\\$");
				if (fields.length != 9)
					continue;

				int uid = ParseUtils.parseIntOrZero(fields[0]);
				int quakeId = ParseUtils.parseIntOrZero(fields[1]);
				int time = ParseUtils.parseIntOrZero(fields[2]);
				double lat = ParseUtils.parseDoubleOrZero(fields[3]);
				if (Math.abs(lat) > 90)
					continue; // invalid lat
			    double lon = ParseUtils.parseDoubleOrZero(fields[4]);
				if (Math.abs(lon) > 180)
					continue; // invalid lon
				String location = fields[5];
				int intensity = ParseUtils.parseIntOrZero(fields[6]);
				String desc = fields[7];
				double mag = ParseUtils.parseDoubleOrZero(fields[8]);

				long reportId = QuakeReport.saveQuakeReport(uid, quakeId, time, lat, lon, mag, intensity,
					location, desc
				);

				if (reportId > 0)
					result++;
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("DB", "error during parse eqreports", e);
			// This batch's inserts have already raised pendingCount; subtracting result takes them
			// back out as the transaction rolls back.
			pendingCount -= result;
			result = 0;

		}
		finally
		{
			// Errors from endTransaction are swallowed so releaseDatabase still runs.
			try
			{
				db.endTransaction();
			}
			catch (Throwable t)
			{
			}
			DatabaseHelper.getInstance().releaseDatabase("R");
		}
		return result;
	}

	/**
	 * Acts only when rowId is above 0, and writes status 5 only for a report with a positive uid.
	 * With a positive quakeId it then sets felt_it to 0 on every earthquakes row whose uid or
	 * parentid equals that quakeId.
	 */
	public static void markDeleted(String table, QuakeReport report)
	{
		if (report.rowId > 0)
		{
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			if (report.uid > 0)
			{
				values.put("status", 5);
			}
			String where = "_id=" + report.rowId;
			DatabaseHelper.update(table, where, values);

			if (report.quakeId > 0)
			{
				values = new ContentValues();
				values.put("felt_it", 0);
				where = "uid=" + report.quakeId + " OR parentid=" + report.quakeId;
				DatabaseHelper.update("earthquakes", where, values);
			}
		}
	}
}
