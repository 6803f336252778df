package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.aq_widget.QuakeWidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The app's one SQLite database (singleton on the application context) and the static table helpers
 * the models use. Cursors that callers read at once (select/query with moveFirst, findOne, queryFirst,
 * findFirstOrdered, selectSimple) come positioned on their first row, or null when nothing matches.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	public static final String DB_NAME = "quakes.db";
	private static final int DB_VERSION = 1;

	private static final String QUAKE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE, parentid INTEGER DEFAULT 0,"
			+ " felt_it INTEGER DEFAULT 0, time INTEGER, updatetime INTEGER, mag REAL, magtype TEXT, depth REAL, sourceid INTEGER,"
			+ " sourcename TEXT, lat REAL, lon REAL, location TEXT, wflag INTEGER DEFAULT 0, countrycode TEXT, reports INTEGER DEFAULT 0,"
			+ " comments INTEGER DEFAULT 0, score INTEGER DEFAULT 0, photos INTEGER DEFAULT 0, videos INTEGER DEFAULT 0,"
			+ " locationkey TEXT, type INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, volcanoid INTEGER DEFAULT 0)";
	private static final String LINE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, type INTEGER, length INTEGER,"
			+ " linestring TEXT, centerlat REAL, centerlon REAL)";

	private static final String[] SCHEMA = {
			"CREATE TABLE earthquakes " + QUAKE_COLUMNS,
			"CREATE TABLE earthquakes_archive " + QUAKE_COLUMNS,
			"CREATE TABLE volcanoes (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE, name TEXT, volcanotype TEXT,"
					+ " description TEXT, country TEXT, eruptions TEXT, eruptionstyle TEXT, img TEXT, imgcaption TEXT, url TEXT,"
					+ " status_descriptive TEXT, lat REAL, lon REAL, alt REAL, status INTEGER DEFAULT 0, mod INTEGER DEFAULT 0,"
					+ " notify INTEGER DEFAULT 0, tstamp INTEGER)",
			"CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE, kind INTEGER, volcanoid INTEGER,"
					+ " mod INTEGER, time INTEGER, imgflag INTEGER, title TEXT, description TEXT, alertlevel TEXT, refurl TEXT, imgurl TEXT)",
			"CREATE TABLE own_reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, quakeid INTEGER, is_confirmed INTEGER,"
					+ " checked INTEGER, deleted INTEGER DEFAULT 0, time INTEGER, crdate INTEGER, intensity INTEGER, motion INTEGER,"
					+ " duration INTEGER, status INTEGER DEFAULT 0, lat REAL, lon REAL, mag REAL, description TEXT, loc TEXT, accesscode TEXT)",
			"CREATE TABLE quake_reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, quakeid INTEGER, deleted INTEGER DEFAULT 0,"
					+ " time INTEGER, intensity INTEGER, status INTEGER DEFAULT 0, lat REAL, lon REAL, mag REAL, description TEXT, loc TEXT)",
			"CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, sourceid INTEGER, foreignid TEXT, title TEXT,"
					+ " description TEXT, url TEXT, img TEXT, imgcaption TEXT, category INTEGER, lang INTEGER, loc TEXT, shortlocation TEXT,"
					+ " src TEXT, parentid INTEGER, parenttable TEXT, time INTEGER, mod INTEGER, deleted INTEGER DEFAULT 0)",
			"CREATE TABLE tsunami_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, tstamp INTEGER, type INTEGER,"
					+ " deleted INTEGER DEFAULT 0, status INTEGER, alert_level INTEGER, msg_type INTEGER, quakeid INTEGER, volcanoid INTEGER,"
					+ " pubdate INTEGER, expiry INTEGER, src TEXT, ext_id TEXT, title TEXT, summary TEXT, affected_area TEXT, url TEXT,"
					+ " raw_message TEXT)",
			"CREATE TABLE faults " + LINE_COLUMNS,
			"CREATE TABLE pboundaries " + LINE_COLUMNS,
	};

	/** Told after a table changed (table code, count); 1 = volcanoes. */
	public interface ChangeListener {
		void onChanged(int table, int count);
	}

	/** Told of data events (event code, value); 2 = new felt report. */
	public interface EventNotifier {
		void sendEvent(int event, int value);
	}

	/** Asked to show fresh data after the quake table changed (mode 0 = quake list). */
	public interface NavigationListener {
		boolean onNavigationRequest(int mode, int selectedId);
	}

	private static DatabaseHelper instance;

	public ChangeListener listener;
	public EventNotifier notifier;
	private NavigationListener navigationListener;
	private boolean batchMode;
	private long traceStart;

	private final Context app;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		app = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The helper of the running application (a new application, as in each test, gets a new one). */
	public static synchronized DatabaseHelper getInstance() {
		MyApplication a = MyApplication.getInstance();
		if (instance == null || instance.app != a) instance = new DatabaseHelper(a);
		return instance;
	}

	/** Creates the helper and opens the database. */
	public static void initialize() {
		getInstance().getWritableDatabase();
	}

	public static void ensureOpen() {
		initialize();
	}

	private static SQLiteDatabase db() {
		return getInstance().getWritableDatabase();
	}

	// ---------- instance state ----------

	public void setNavigationListener(NavigationListener l) {
		navigationListener = l;
	}

	/** Tells the navigation listener (the main screen) and the placed widgets that quakes changed. */
	void quakesChanged() {
		NavigationListener l = navigationListener;
		if (l != null) l.onNavigationRequest(0, 0);
		new Handler(Looper.getMainLooper()).post(() -> QuakeWidgetProvider.requestUpdate(app, true));
	}

	public void setBatchMode(boolean on) {
		batchMode = on;
	}

	/** The one connection stays open for the app's life: nothing to mark or release. */
	public void setActive(boolean on) {
	}

	public void beginTrace(String tag) {
		traceStart = System.currentTimeMillis();
	}

	public void endTrace(String tag) {
		Log.d(TAG, tag + " took " + (System.currentTimeMillis() - traceStart) + " ms (batch " + batchMode + ")");
	}

	/** Opens the database ahead of use, off the caller's path. */
	public void poll() {
		getWritableDatabase();
	}

	public void release(String tag) {
	}

	public SQLiteDatabase openDatabase(String tag) {
		return getWritableDatabase();
	}

	public void releaseDatabase(String tag) {
	}

	// ---------- static table helpers ----------

	/**
	 * @param moveFirst true: the cursor comes on its first row, or null when empty; false: as queried
	 * @param limit     0 = no limit
	 */
	public static Cursor select(String cols, String table, String where, String orderBy, int limit, int offset, boolean moveFirst, String... args) {
		String lim = limit > 0 ? (offset > 0 ? offset + "," + limit : String.valueOf(limit)) : null;
		Cursor c = db().query(table, cols == null ? null : cols.split(","), nullIfEmpty(where), args(args), null, null, nullIfEmpty(orderBy), lim);
		if (!moveFirst) return c;
		if (c.moveToFirst()) return c;
		c.close();
		return null;
	}

	public static Cursor query(String cols, String table, String where, String orderBy, int limit, int offset, boolean moveFirst) {
		return select(cols, table, where, orderBy, limit, offset, moveFirst);
	}

	/** All matching rows, not positioned (never null). */
	public static Cursor query(String cols, String table, String where, String orderBy, int limit) {
		return select(cols, table, where, orderBy, limit, 0, false);
	}

	public static Cursor selectSimple(String cols, String table, String where, String orderBy, int limit) {
		return select(cols, table, where, orderBy, limit, 0, true);
	}

	public static Cursor findOne(String table, String where, String... args) {
		return select(null, table, where, null, 1, 0, true, args);
	}

	public static Cursor queryFirst(String table, String where) {
		return findOne(table, where);
	}

	public static Cursor findFirstOrdered(String table, String where, String orderBy) {
		return select(null, table, where, orderBy, 1, 0, true);
	}

	public static Cursor queryFirstOrdered(String table, String where, String orderBy) {
		return findFirstOrdered(table, where, orderBy);
	}

	/**
	 * Rows whose name contains {@code name} and whose type contains {@code type} (empty = any),
	 * at most n (0 = all), each mapped by the mapper.
	 */
	public static <T> List<T> queryList(String table, String name, String type, int n, Function<Cursor, T> mapper) {
		List<T> list = new ArrayList<>();
		String typeCol = "volcanoes".equals(table) ? "volcanotype" : "type";
		Cursor c = db().query(table, null, "name LIKE ? AND " + typeCol + " LIKE ?",
				new String[]{"%" + name + "%", "%" + type + "%"}, null, null, "name", n > 0 ? String.valueOf(n) : null);
		try {
			while (c.moveToNext()) list.add(mapper.apply(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** The quakes of an earthquake table, newest first. */
	public static List<Quake> queryRows(String table, String where) {
		List<Quake> list = new ArrayList<>();
		Cursor c = select(null, table, where, "time DESC", 0, 0, false);
		try {
			while (c.moveToNext()) list.add(Quake.fromCursor(c));
		} finally {
			c.close();
		}
		return list;
	}

	public static int countRows(String table, String where, String... args) {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + (nullIfEmpty(where) == null ? "" : " WHERE " + where), args(args));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public static int update(String table, String where, ContentValues values, String... args) {
		return db().update(table, values, nullIfEmpty(where), args(args));
	}

	/** @return the new row id, -1 on failure */
	public static long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	public static int delete(String table, String where) {
		return db().delete(table, nullIfEmpty(where) == null ? "1" : where, null);
	}

	/** Selection arguments for new queries; none gives null. */
	private static String[] args(String[] args) {
		return args == null || args.length == 0 ? null : args;
	}

	public static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) c.close();
	}

	private static String nullIfEmpty(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}
