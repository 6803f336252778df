/*
 * Reads and writes rows of the articles table. getById and fromCursor turn one row into an
 * Article, copying only the columns the cursor carries. saveArticle upserts: it looks for an
 * existing row by source and foreign id, then by url, then by title and time, and either updates
 * the first match or inserts a new row. setDeleted sets the deleted flag of one row.
 * trimToMostRecent deletes rows older than the newest cnt, optionally only within one parentid.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

public class Article
{
	public long rowId;
	public int userId;
	/**
	 * True when the stored deleted column is above zero; saveArticle writes the stored value back
	 * when it updates.
	 */
	public boolean deleted;
	/**
	 * Compared by saveArticle against the stored mod to decide whether an incoming save may
	 * overwrite a row.
	 */
	public int modified;
	public int time;
	public int category;
	public int lang;
	public int parentId;
	public String parentTable;
	public String title;
	public String description;
	public String img;
	public String imgCaption;
	public String url;
	public String loc;
	public String shortLocation;
	public int sourceId;
	public String src;
	public String foreignId;

	/**
	 * Returns null when no row has this _id, or when mapping throws, in which case the error is
	 * logged; the cursor is closed on both paths.
	 */
	public static Article getById(long id)
	{
		Article result = null;
		String where = "_id=" + id;
		Cursor c = DatabaseHelper.queryFirst("articles", where);
		if (c == null)
			return null;
		try
		{
			result = Article.fromCursor(c);
		}
		catch (Exception e)
		{
			Log.e("ModelArticle", "getbyid failed WHERE " + where, e);
		}
		finally
		{
			DatabaseHelper.closeCursor(c);
		}
		return result;
	}

	/**
	 * Each column is looked up by name and copied only if present, so a cursor with a partial
	 * projection leaves the other fields at 0, false or null. A null cursor yields an empty
	 * Article rather than null.
	 */
	public static Article fromCursor(Cursor c)
	{
		Article result = new Article();
		if (c == null)
			return result;

		int x = c.getColumnIndex("_id");
		if (x >= 0)
			result.rowId = c.getLong(x);
		x = c.getColumnIndex("uid");
		if (x >= 0)
			result.userId = c.getInt(x);
		x = c.getColumnIndex("deleted");
		if (x >= 0)
			result.deleted = (c.getInt(x) > 0);
		x = c.getColumnIndex("mod");
		if (x >= 0)
			result.modified = c.getInt(x);
		x = c.getColumnIndex("time");
		if (x >= 0)
			result.time = c.getInt(x);
		x = c.getColumnIndex("category");
		if (x >= 0)
			result.category = c.getInt(x);
		x = c.getColumnIndex("lang");
		if (x >= 0)
			result.lang = c.getInt(x);
		x = c.getColumnIndex("parentid");
		if (x >= 0)
			result.parentId = c.getInt(x);
		x = c.getColumnIndex("parenttable");
		if (x >= 0)
			result.parentTable = c.getString(x);
		x = c.getColumnIndex("title");
		if (x >= 0)
			result.title = c.getString(x);
		x = c.getColumnIndex("description");
		if (x >= 0)
			result.description = c.getString(x);
		x = c.getColumnIndex("img");
		if (x >= 0)
			result.img = c.getString(x);
		x = c.getColumnIndex("imgcaption");
		if (x >= 0)
			result.imgCaption = c.getString(x);
		x = c.getColumnIndex("url");
		if (x >= 0)
			result.url = c.getString(x);
		x = c.getColumnIndex("loc");
		if (x >= 0)
			result.loc = c.getString(x);
		x = c.getColumnIndex("shortlocation");
		if (x >= 0)
			result.shortLocation = c.getString(x);
		x = c.getColumnIndex("sourceid");
		if (x >= 0)
			result.sourceId = c.getInt(x);
		x = c.getColumnIndex("src");
		if (x >= 0)
			result.src = c.getString(x);
		x = c.getColumnIndex("foreignid");
		if (x >= 0)
			result.foreignId = c.getString(x);

		return result;
	}

	public static void setDeleted(long rowId, boolean isDeleted)
	{
		// A rowId of 0 is ignored and nothing is written.
		if (rowId == 0)
			return;

		ContentValues values = new ContentValues();
		values.put("deleted", isDeleted ? 1 : 0);

		String where = "_id=" + rowId;
		DatabaseHelper.update("articles", where, values);
	}

	/**
	 * Returns 0 if failed, -1 if updated existing, rowId if saved new
	 */
	public static int saveArticle(Integer category, int parentId, int time, int modified, int lang, String title,
		String description, String img, String imgCaption, String url, int sourceId, String src,
		String foreignId, String parentTable, String location, String shortLocation)
	{
		ContentValues values;
		String where = null;
		Cursor c = null;

		// Each later lookup runs only while no earlier one found a row (null cursor), so where
		// ends up as the condition of the first match. A negative sourceId or empty foreignId
		// skips this key, an empty url skips the next, and an empty title or a time of 0 or less
		// skips the last.
		if (sourceId >= 0 && !TextUtils.isEmpty(foreignId))
		{
			where = "sourceid=" + sourceId + " AND foreignid='" + escapeQuotes(foreignId) + "'";
			c = DatabaseHelper.queryFirst("articles", where);
		}

		if (c == null && !TextUtils.isEmpty(url))
		{
			where = "url='" + escapeQuotes(url) + "'";
			c = DatabaseHelper.queryFirst("articles", where);
		}

		if (c == null && !TextUtils.isEmpty(title) && time > 0)
		{
			where = "title='" + escapeQuotes(title) + "' AND time=" + time;
			c = DatabaseHelper.queryFirst("articles", where);
		}

		if (c != null)
		{
			try
			{
				// getColumnIndexOrThrow throws if one of these columns is missing; the catch then
				// logs and returns 0.
				int otherMod = c.getInt(c.getColumnIndexOrThrow("mod"));
				long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
				int deletedFlag = c.getInt(c.getColumnIndexOrThrow("deleted"));
				String imgCaptionOld = c.getString(c.getColumnIndexOrThrow("imgcaption"));

				// A positive incoming mod that is not newer than the stored one stops the update:
				// with stored mod 7, an incoming 5 or 7 returns 0. An incoming mod of 0 or less
				// always updates.
				if (modified > 0 && otherMod >= modified)
					return 0;

				values = new ContentValues();
				// A null category is saved as 2.
				values.put("category", category != null ? category : 2);
				values.put("lang", lang);
				values.put("time", time);
				values.put("mod", modified);
				values.put("parentid", parentId);
				// The stored deleted flag is written back unchanged, so an update does not revive
				// a deleted article.
				values.put("deleted", deletedFlag);
				// Empty strings are not written, so an update keeps the stored text of these
				// columns instead of blanking it.
				if (!TextUtils.isEmpty(parentTable))
					values.put("parenttable", parentTable);
				if (!TextUtils.isEmpty(img))
					values.put("img", img);
				if (!TextUtils.isEmpty(imgCaption))
					values.put("imgcaption", imgCaption);
				if (!TextUtils.isEmpty(title))
					values.put("title", title);
				if (!TextUtils.isEmpty(description))
					values.put("description", description);
				if (!TextUtils.isEmpty(url))
					values.put("url", url);
				if (!TextUtils.isEmpty(location))
					values.put("loc", location);
				if (!TextUtils.isEmpty(shortLocation))
					values.put("shortlocation", shortLocation);
				values.put("sourceid", sourceId);
				if (!TextUtils.isEmpty(src))
					values.put("src", src);
				if (!TextUtils.isEmpty(foreignId))
					values.put("foreignid", foreignId);

				DatabaseHelper.update("articles", "_id=" + rowId, values);

				return -1;
			}
			catch (Exception e)
			{
				Log.e("ModelArticle", "update failed WHERE " + where, e);
				return 0;
			}
			finally
			{
				// Runs after the return value is chosen, so the cursor is closed on every path of
				// the update branch, including the early return 0.
				DatabaseHelper.closeCursor(c);
			}
		}

		// No match: insert a new row marked not deleted; empty strings are left out, so those
		// columns take their table defaults.
		values = new ContentValues();
		values.put("category", category != null ? category : 2);
		values.put("lang", lang);
		values.put("parentid", parentId);
		values.put("deleted", 0);
		if (!TextUtils.isEmpty(parentTable))
			values.put("parenttable", parentTable);
		values.put("time", time);
		values.put("mod", modified);
		if (!TextUtils.isEmpty(img))
			values.put("img", img);
		if (!TextUtils.isEmpty(imgCaption))
			values.put("imgcaption", imgCaption);
		if (!TextUtils.isEmpty(title))
			values.put("title", title);
		if (!TextUtils.isEmpty(description))
			values.put("description", description);
		if (!TextUtils.isEmpty(url))
			values.put("url", url);
		if (!TextUtils.isEmpty(location))
			values.put("loc", location);
		if (!TextUtils.isEmpty(shortLocation))
			values.put("shortlocation", shortLocation);
		values.put("sourceid", sourceId);
		if (!TextUtils.isEmpty(src))
			values.put("src", src);
		if (!TextUtils.isEmpty(foreignId))
			values.put("foreignid", foreignId);

		long newRowId = DatabaseHelper.insert("articles", values);
		// A failed insert, or an id that the int cast could not hold, returns 0.
		if (newRowId <= 0 || newRowId > Integer.MAX_VALUE)
			return 0;
		return (int) newRowId;
	}

	/**
	 * Doubles each single quote so the value can sit inside an SQL string literal: it's becomes
	 * it''s. Null becomes an empty string.
	 */
	private static String escapeQuotes(String value)
	{
		return (value != null) ? value.replace("'", "''") : "";
	}

	/**
	 * Keeps the cnt newest rows by time and deletes older ones. A non-negative parentId limits
	 * both the count and the delete to that parentid; null or negative covers the whole table. A
	 * cnt of 0 or less does nothing.
	 */
	public static void trimToMostRecent(int cnt, Integer parentId)
	{
		if (cnt <= 0)
			return;

		try
		{
			String where = null;
			if (parentId != null && parentId >= 0)
				where = "parentid=" + parentId;

			Cursor c = DatabaseHelper.query("time", // cols
				"articles", //table
				where, "time DESC", cnt, 0, false);
			if (c == null)
				return;

			try
			{
				// Fewer than cnt rows means there is nothing to trim.
				if (c.getCount() != cnt)
					return; // fewer

				// The last of the cnt rows sorted by time DESC holds the cutoff. Example: cnt 3
				// with times 50, 40, 30, 20 gives cutoff 30, and only the row at 20 is deleted;
				// every row sharing the cutoff time is kept, so more than cnt rows can remain.
				if (!c.moveToLast())
					return;
				int time = c.getInt(c.getColumnIndexOrThrow("time"));

				if (where == null)
					where = "time<" + time;
				else
					where += " AND time<" + time;
				DatabaseHelper.delete("articles", where);
			}
			finally
			{
				DatabaseHelper.closeCursor(c);
			}
		}
		catch (Exception e)
		{
			// Any failure in the query or the delete is logged and swallowed.
			Log.e("ModelArticle", "trimToMostRecent failed", e);
		}
	}
}
