/*
 * Builds QuakeRecord values either from a cursor row, through column indexes held in a
 * DatabaseHelper.QuakeColumns, or by copying the fields of a Quake.
 */
package app.data;

import android.database.Cursor;

/**
 * Lightweight subset of {@link Quake} model class, read from a cursor or copied from a {@link Quake}.
 */
public class QuakeRecord
{
	public int serverId;
	public long timeMillis;
	public double lat;
	public double lon;
	public double depth;
	public double mag;
	public int sourceId;

	public boolean selected; // whether the quake is selected

	/**
	 * The cursor must already sit on the wanted row. An index of -1 marks an absent column and
	 * leaves that field at 0; the selected flag comes from the caller, not the row.
	 */
	public static QuakeRecord fromCursor(Cursor cursor, DatabaseHelper.QuakeColumns cols, boolean selected)
	{
		QuakeRecord result = new QuakeRecord();

		result.selected = selected;
		if (cols.serverId != -1)
			result.serverId = cursor.getInt(cols.serverId);
		if (cols.timeMillis != -1)
			result.timeMillis = cursor.getLong(cols.timeMillis);
		if (cols.lat != -1)
			result.lat = cursor.getDouble(cols.lat);
		if (cols.lon != -1)
			result.lon = cursor.getDouble(cols.lon);
		if (cols.mag != -1)
			result.mag = cursor.getDouble(cols.mag);
		if (cols.depth != -1)
			result.depth = cursor.getDouble(cols.depth);
		if (cols.sourceId != -1)
			result.sourceId = cursor.getInt(cols.sourceId);
		return result;
	}

	public static QuakeRecord fromParams(Quake in)
	{
		QuakeRecord result = new QuakeRecord();

		result.selected = in.selected;
		// The Quake's id becomes serverId.
		result.serverId = in.id;
		result.timeMillis = in.timeMillis;
		result.lat = in.lat;
		result.lon = in.lon;
		result.mag = in.mag;
		result.depth = in.depth;
		result.sourceId = in.sourceId;
		return result;
	}
}
