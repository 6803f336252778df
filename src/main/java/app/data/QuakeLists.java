package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The quakes the screens show, read from the earthquakes and earthquakes_archive tables.
 */
public abstract class QuakeLists {
	public static List<Quake> recentQuakes = new ArrayList<>();
	public static List<Quake> archiveQuakes = new ArrayList<>();
}
