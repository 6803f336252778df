package app.data;

import com.garmetec.garmetec.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A place the user watches for quakes (notifications, list filter), kept as a JSON list in the
 * app's preferences under "quakeAreas".
 */
public class QuakeArea {

	private static final String PREF_KEY = "quakeAreas";

	public long id;
	public String name = "";
	public double latitude, longitude;
	/** Radius in km. */
	public double radiusKm = 300;
	public double minMagnitude;
	public boolean enabled = true;

	/** The radius in the display unit (miles when unitsMiles is set). */
	public double radius() {
		return MyApplication.isPrefEnabled("unitsMiles") ? radiusKm / 1.609344 : radiusKm;
	}

	public static QuakeArea[] all() {
		List<QuakeArea> list = new ArrayList<>();
		try {
			JSONArray arr = new JSONArray(MyApplication.getStringPref(PREF_KEY));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				QuakeArea a = new QuakeArea();
				a.id = o.getLong("id");
				a.name = o.optString("name");
				a.latitude = o.optDouble("lat");
				a.longitude = o.optDouble("lon");
				a.radiusKm = o.optDouble("radius", 300);
				a.minMagnitude = o.optDouble("minMag", 0);
				a.enabled = o.optBoolean("enabled", true);
				list.add(a);
			}
		} catch (Exception e) {
			// no list yet ("") or an unreadable one: no areas
		}
		return list.toArray(new QuakeArea[0]);
	}

	/** The area with this id, or null. */
	public static QuakeArea findById(long id) {
		for (QuakeArea a : all()) if (a.id == id) return a;
		return null;
	}

	public static QuakeArea find(long id) {
		return findById(id);
	}

	/** Adds the area (id 0 gets a new id) or replaces the one with its id. */
	public static void save(QuakeArea area) {
		List<QuakeArea> list = new ArrayList<>();
		long maxId = 0;
		for (QuakeArea a : all()) {
			maxId = Math.max(maxId, a.id);
			if (a.id != area.id) list.add(a);
		}
		if (area.id == 0) area.id = maxId + 1;
		list.add(area);
		store(list);
	}

	public static void remove(long id) {
		List<QuakeArea> list = new ArrayList<>();
		for (QuakeArea a : all()) if (a.id != id) list.add(a);
		store(list);
	}

	private static void store(List<QuakeArea> list) {
		JSONArray arr = new JSONArray();
		try {
			for (QuakeArea a : list) {
				arr.put(new JSONObject().put("id", a.id).put("name", a.name).put("lat", a.latitude).put("lon", a.longitude)
						.put("radius", a.radiusKm).put("minMag", a.minMagnitude).put("enabled", a.enabled));
			}
		} catch (Exception e) {
			return;
		}
		MyApplication.putStringPref(PREF_KEY, arr.toString());
	}
}
