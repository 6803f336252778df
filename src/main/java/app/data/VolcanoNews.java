/*
 * Stores and reads volcano news rows in the news table, keyed by uid. save builds the column
 * values and looks for an existing row with that uid: with none it inserts, with a stored mod
 * below the incoming one it updates, and otherwise it leaves the row as it is. getById reads one
 * row back through fromCursor, which maps a subset of the columns onto the public fields.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One news item about a volcano (table news).
 */
public class VolcanoNews {

	/**
	 * Return codes of save; a failed insert also reports RESULT_UNCHANGED.
	 */
	public static final int RESULT_UNCHANGED = 0, RESULT_INSERTED = 1, RESULT_UPDATED = 2;

	public int id;
	/** Epoch seconds. */
	public int date;
	public String title = "", summary = "", link = "", imageFile = "", imageCaption = "";

	/**
	 * Inserts the news item, or updates the stored one with the same uid when mod is newer.
	 *
	 * @return RESULT_INSERTED, RESULT_UPDATED or RESULT_UNCHANGED
	 */
	public static int save(int newsUid, int kind, int volcanoId, int mod, int date, int imgFlag, String title,
						   String description, String alertLevel, String refUrl, String imgUrl) {
		ContentValues v = new ContentValues();
		v.put("uid", newsUid);
		v.put("kind", kind);
		v.put("volcanoid", volcanoId);
		v.put("mod", mod);
		v.put("time", date);
		v.put("imgflag", imgFlag);
		v.put("title", title);
		v.put("description", description);
		v.put("alertlevel", alertLevel);
		v.put("refurl", refUrl);
		v.put("imgurl", imgUrl);
		Cursor c = DatabaseHelper.findOne("news", "uid=?", String.valueOf(newsUid));
		if (c != null) {
			try {
				// A stored mod at or above the incoming one keeps the row: stored 5 with incoming
				// 5 returns RESULT_UNCHANGED, while incoming 6 goes on to the update.
				if (c.getInt(c.getColumnIndexOrThrow("mod")) >= mod) return RESULT_UNCHANGED;
			} finally {
				DatabaseHelper.closeCursor(c);
			}
			// Runs after the finally block has closed the lookup cursor.
			DatabaseHelper.update("news", "uid=?", v, String.valueOf(newsUid));
			return RESULT_UPDATED;
		}
		return DatabaseHelper.insert("news", v) > 0 ? RESULT_INSERTED : RESULT_UNCHANGED;
	}

	public static VolcanoNews getById(int newsUid) {
		Cursor c = DatabaseHelper.findOne("news", "uid=?", String.valueOf(newsUid));
		// No row with that uid gives null.
		if (c == null) return null;
		try {
			return fromCursor(c);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
	}

	public static VolcanoNews fromCursor(Cursor c) {
		VolcanoNews n = new VolcanoNews();
		n.id = c.getInt(c.getColumnIndexOrThrow("uid"));
		n.date = c.getInt(c.getColumnIndexOrThrow("time"));
		n.title = Quake.str(c, "title");
		n.summary = Quake.str(c, "description");
		n.link = Quake.str(c, "refurl");
		n.imageFile = Quake.str(c, "imgurl");
		// The caption repeats the title; kind, volcanoid, mod, imgflag and alertlevel are written
		// by save but not read back here.
		n.imageCaption = n.title;
		return n;
	}
}
