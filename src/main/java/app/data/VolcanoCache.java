package app.data;

import android.database.Cursor;

import com.garmetec.garmetec.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The volcanoes table held in memory for the list, map and quake cards.
 */
public abstract class VolcanoCache {

	/** uid -> Volcano. */
	public static HashMap volcanoes = new HashMap();
	/** All volcanoes, by name. */
	public static List<Volcano> entries = new ArrayList<>();
	/** Recent tsunami alerts (loaded when they are shown). */
	public static List<TsunamiAlert> alerts = new ArrayList<>();

	/** Reads all volcanoes from the database. */
	public static synchronized void reload() {
		HashMap map = new HashMap();
		List<Volcano> list = new ArrayList<>();
		Cursor c = DatabaseHelper.select(null, "volcanoes", null, "name", 0, 0, false);
		try {
			while (c.moveToNext()) {
				Volcano v = Volcano.fromCursor(c);
				map.put(v.uid, v);
				list.add(v);
			}
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		volcanoes = map;
		entries = list;
		MyApplication.volcanoesChanged = false;
	}

	/** Reloads when the stored volcanoes changed since the last load. */
	public static void refresh() {
		if (MyApplication.volcanoesChanged || entries.isEmpty()) reload();
	}

	/** Loads the recent tsunami alerts. */
	public static synchronized void loadArchive() {
		List<TsunamiAlert> list = new ArrayList<>();
		Cursor c = TsunamiAlert.getRecent(0);
		try {
			while (c.moveToNext()) list.add(TsunamiAlert.fromCursor(c));
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		alerts = list;
	}

	/** Seconds back from now in which a pushed quake is still notified. */
	public static int windowSeconds() {
		return 6 * 3600;
	}

	/**
	 * How a quake relates to the volcano its (signed) volcano id names: >0 before an eruption,
	 * <0 after it, 0 none or unknown volcano.
	 */
	public static int getVolcanoRelation(int volcanoId) {
		if (volcanoId == 0 || volcanoes.get(Math.abs(volcanoId)) == null) return 0;
		return Integer.signum(volcanoId);
	}
}
