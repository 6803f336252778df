package app.location;

import android.content.Context;

import java.io.File;

import app.data.DatabaseHelper;
import app.data.QuakeLists;

/**
 * Drawer "reset": wipes the cached data, i.e. the downloaded archive rows and the files in the
 * cache folder. The recent quakes are deleted and loaded again by task 18.
 */
public final class DataCleaner {

	private DataCleaner() {}

	public static void clean(Context context) {
		DatabaseHelper.delete("earthquakes_archive", "1=1");
		QuakeLists.archiveQuakes.clear();
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteContents(f);
			f.delete();
		}
	}
}
