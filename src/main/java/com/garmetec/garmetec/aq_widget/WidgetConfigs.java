/*
 * Stores each widget's settings as a JSON string in app preferences, in one of ten numbered slots,
 * plus a slot map (also JSON) from widget id to slot. load finds the slot through the map, parses
 * its JSON, and always runs sanitize, so callers get values in range even for unknown widgets or
 * broken data. save reuses a widget's slot or claims the first free one and writes both the slot
 * entry and the map; remove clears both. Each call re-reads the map from preferences, so nothing
 * is cached between calls.
 */
package com.garmetec.garmetec.aq_widget;

import app.location.AppConstants;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.garmetec.garmetec.MyApplication;

import org.json.JSONObject;

import java.util.Iterator;

// -----------------------------------------------------------------------------
// WidgetConfigs
// -----------------------------------------------------------------------------

public abstract class WidgetConfigs {

  // ---- Defaults & Sanitizing -------------------------------------------------
  public static final float DEFAULT_MIN_MAG = (float) AppConstants.defaultMinMag;

  /** -------------------------
   * Settings model
   --------------------------*/
  public static final class WidgetSettings {
    // meta
    public int widgetId;
    /**
     * Stored as "v" and read back with a default of 1.
     */
    public int version = 1;

    // Type/Filter
    public int type = 0;
    public String name = "";
    public boolean showTitle = true;
    public int sorting = 0;
    public boolean manualLimitEnabled = false;
    public int manualMaxItems = 5;

    // Filter
    public float minMag = WidgetConfigs.DEFAULT_MIN_MAG;
    public int maxNum = 25; // [1..100]
    public int continent = 0;                 // 0 = global
    public String country = "";
    /**
     * 0 global, 1 continent, 2 country, 3 state, as handled by the switch in sanitize; other
     * values reset to 0.
     */
    public int filterMode = 0;

    // States:
    public int stateUS = 0;
    public int stateCA = 0;
    public int stateAU = 0;

    public String state = "";
    public long maxAgeSec = 86400L;     // [≥ 60]
    // Optional spezifischer Ort:
    public long locationId = 0L;

    public WidgetSettings(int widgetId) {
      this.widgetId = widgetId;
    }
  }

  // -----------------------------------------------------------------------------
  // Sanitizing (Korrekturen bei ungültigen Werten)
  // -----------------------------------------------------------------------------
  private static void sanitize(WidgetSettings result, long globalMaxAgeSec) {
      // Ranges are clamped first, then filterMode clears fields that don't belong to it, then type
      // and locationId are reconciled; with this order an out-of-range continent under continent
      // mode goes to 0 and then to 1.
      if (result.maxNum < 1) result.maxNum = 1;
      if (result.maxNum > 100) result.maxNum = 100;

      if (result.minMag < 0f) result.minMag = 0f;
      if (result.minMag > 7f) result.minMag = 7f;

      // The 60 s floor comes first, then the global cap when one is set; e.g. a widget at 86400 s
      // with a global 3600 s ends at 3600, and a global 0 leaves it alone.
      if (result.maxAgeSec < 60L) result.maxAgeSec = 60L;
      if (globalMaxAgeSec > 0 && result.maxAgeSec > globalMaxAgeSec) {
          result.maxAgeSec = globalMaxAgeSec;
      }

      if (result.name == null) result.name = "";
      if (result.country == null) result.country = "";
      if (result.state == null) result.state = "";
      
      if (result.type < 0 || result.type > 2) result.type = 0;
      if (result.manualMaxItems < 1)  result.manualMaxItems = 1;
      if (result.manualMaxItems > 30)  result.manualMaxItems = 30;
      if (result.continent < 0) result.continent = 0;
      // Values above 20 reset to 0, not to 20.
      if (result.continent > 20) result.continent = 0;
      if (result.filterMode < 0 || result.filterMode > 3) result.filterMode = 0;
      if (result.stateUS < 0) result.stateUS = 0;
      if (result.stateCA < 0) result.stateCA = 0;
      if (result.stateAU < 0) result.stateAU = 0;

      // Inkonsistenzen bereinigen je nach Filtermode
      switch (result.filterMode) {
          // Every mode except state clears the three state codes; state mode keeps country and
          // state codes and only drops continent, and country mode keeps country.
          case 0: // global
              result.continent = 0;
              result.country = "";
              result.stateUS=0; result.stateCA=0; result.stateAU=0;
              break;
          case 1: // continent
              result.country = "";
              result.stateUS=0; result.stateCA=0; result.stateAU=0;
              if (result.continent <= 0) result.continent = 1;
              break;
          case 2: // country
             result.continent = 0;
             result.stateUS=0; result.stateCA=0; result.stateAU=0;
              break;
          case 3: // state
              result.continent = 0;
              break;
      }

      // locationId nur im Location-Modus (Typ 2) sinnvoll; sonst 0
      if (result.type != 2) {
          result.locationId = 0L;
      }
      // Wenn Location-Modus aber locationId leer → auf Typ 1 zurückfallen
      if (result.type == 2 && result.locationId <= 0L) {
          // Order matters: a non-location type first loses its locationId, then type 2 without a
          // positive id falls back to type 1, so locationId ends nonzero only when type is 2.
          result.type = 1;
          result.locationId = 0L;
      }
  }

  // ------------------------------
  // Anzahl der Widgets ohne das ausgeschlossene Widget
  // ------------------------------
  public static int countOtherWidgets(Context context, int excludeWidgetId) {
      final int[] ids = AppWidgetManager.getInstance(context.getApplicationContext())
              .getAppWidgetIds(new ComponentName(context, QuakeWidget.class));
      if (ids == null || ids.length == 0) return 0;

      int count = 0;
      for (int id : ids) {
          // An excludeWidgetId of 0 excludes nothing, so all placed widgets are counted.
          if (excludeWidgetId != 0 && id == excludeWidgetId) continue;
          count++;
      }
      return count;
  }

  // ---- Persistenz (slot-basiert) ---------------------------------------------
  private static String readPref(String key)   { return MyApplication.getStringPref(key); }

  /**
   * Slots run 1..10, so keys range from aqw_widgetConfig_1 to aqw_widgetConfig_10.
   */
  private static String prefKey(int slot)  { return "aqw_widgetConfig_" + slot; }

  public static WidgetSettings load(Context context, int widgetId, long globalMaxAgeSec) {
      WidgetSettings result = new WidgetSettings(widgetId);

      // JSON aus Slot laden bzw. Defaults mappen
      int slot = slotFor(widgetId);
      // No slot in the map means the widget was never saved, so sanitized defaults are returned.
      if (slot == 0) {
          sanitize(result, globalMaxAgeSec);
          return result;
      }

      String json = readPref(prefKey(slot));
      // An empty string also covers a slot blanked by remove.
      if (json == null || json.isEmpty()) {
          sanitize(result, globalMaxAgeSec);
          return result;
      }

      try {
          // Every opt call falls back to the model's default for a missing key, so JSON lacking
          // newer keys still loads.
          JSONObject o = new JSONObject(json);
          result.version    = o.optInt("v", 1);
          result.type       = o.optInt("type", 0);
          result.name       = o.optString("name", "");
          result.showTitle  = o.optBoolean("showTitle", true);
          result.minMag     = (float) o.optDouble("minMag", DEFAULT_MIN_MAG);
          result.maxNum     = o.optInt("maxNum", 25);
          result.manualLimitEnabled = o.optBoolean("manualLimitEnabled", false);
          result.manualMaxItems = o.optInt("manualMaxItems", 5);
          result.continent  = o.optInt("continent", 0);
          result.country    = o.optString("country", "");
          result.filterMode = o.optInt("filterMode", 0);
          result.stateUS     = o.optInt("stateUS", 0);
          result.stateCA     = o.optInt("stateCA", 0);
          result.stateAU     = o.optInt("stateAU", 0);
          result.state      = o.optString("state", "");
          result.maxAgeSec  = o.optLong("maxAgeSec", 86400L);
          result.locationId = o.optLong("locationId", 0L);
          result.sorting    = o.optInt("sorting", 0);
      } catch (Exception ignore) {
          // leicht tolerant; bisher gelesene Werte bzw. Defaults bleiben bestehen
      }
      // If parsing fails, the fields already assigned keep their read values and the rest keep
      // defaults; sanitize then corrects both.
      sanitize(result, globalMaxAgeSec);
      return result;
  }
  
  /** Stores the settings in the widget's slot; a widget without one takes the first free slot. */
  public static void save(int widgetId, WidgetSettings s) {
      SlotMap map = loadSlotMap();
      int slot = map.slotOf(widgetId);
      // Example: map {"42":1,"57":2} and new widget 60 gives slot 3. If all ten slots are taken,
      // slot stays 0 and the save is dropped without notice.
      for (int i = 1; slot == 0 && i <= 10; i++) {
          if (!map.uses(i)) slot = i;
      }
      if (slot == 0) return;
      try {
          JSONObject o = new JSONObject();
          o.put("v", s.version);
          o.put("type", s.type);
          o.put("name", s.name);
          o.put("showTitle", s.showTitle);
          o.put("minMag", s.minMag);
          o.put("maxNum", s.maxNum);
          o.put("manualLimitEnabled", s.manualLimitEnabled);
          o.put("manualMaxItems", s.manualMaxItems);
          o.put("continent", s.continent);
          o.put("country", s.country);
          o.put("filterMode", s.filterMode);
          o.put("stateUS", s.stateUS);
          o.put("stateCA", s.stateCA);
          o.put("stateAU", s.stateAU);
          o.put("state", s.state);
          o.put("maxAgeSec", s.maxAgeSec);
          o.put("locationId", s.locationId);
          o.put("sorting", s.sorting);
          map.slots.put(String.valueOf(widgetId), slot);
          // Settings are stored as given, without sanitize; load sanitizes them on the way back.
          MyApplication.putStringPref(prefKey(slot), o.toString());
          // The map is written after the config entry, with this widget's id now pointing to its
          // slot.
          MyApplication.putStringPref("aqw_widgetSlotMap", map.slots.toString());
      } catch (Exception ignore) {
      }
  }

  /** Frees the slot of a removed widget. */
  public static void remove(int widgetId) {
      SlotMap map = loadSlotMap();
      int slot = map.slotOf(widgetId);
      // An unknown widget has no slot to free.
      if (slot == 0) return;
      map.slots.remove(String.valueOf(widgetId));
      // The slot entry is blanked rather than deleted; load treats an empty string as no data.
      MyApplication.putStringPref(prefKey(slot), "");
      MyApplication.putStringPref("aqw_widgetSlotMap", map.slots.toString());
  }

  private static int slotFor(int widgetId) {
      return loadSlotMap().slotOf(widgetId); // 0..10
  }
  
  
  private static SlotMap loadSlotMap() {
    String json = readPref("aqw_widgetSlotMap");
    // A missing or unparsable map is treated as empty, so every widget then reads as slot-less and
    // gets defaults.
    if (json == null || json.isEmpty()) return new SlotMap(new JSONObject());
    try { return new SlotMap(new JSONObject(json)); }
    catch (Exception e) { return new SlotMap(new JSONObject()); }
  }
  
  // --- JSON-Map: widgetId -> slot (1..10) ---
  private static final class SlotMap {
    private final JSONObject slots;
    SlotMap(JSONObject o) { slots = o == null ? new JSONObject() : o; }
    int slotOf(int widgetId) {
        try {
            final String k = String.valueOf(widgetId);
            // Keys are widget ids as strings; a missing value or one outside 1..10 reads as 0,
            // meaning no slot.
            int s = slots.optInt(k, 0);               // Keys im JSON sind Strings
            return (s >= 1 && s <= 10) ? s : 0;
        } catch (Exception e) {
            return 0;
        }
    }
    boolean uses(int slot) {
        // Scans every entry; optInt gives 0 for non-numeric values, so such entries never match a
        // slot in 1..10.
        Iterator<String> it = slots.keys();
        while (it.hasNext()) {
            if (slots.optInt(it.next()) == slot) return true;
        }
        return false;
    }
  }
}
