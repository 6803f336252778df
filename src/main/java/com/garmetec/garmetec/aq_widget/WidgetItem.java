package com.garmetec.garmetec.aq_widget;

/**
 * One row of the widget list. ActivityWidgets builds the title and subtitle from the loaded
 * settings.
 */
public class WidgetItem {
    /** AppWidget-ID aus AppWidgetManager */
    public int widgetId;

    /** Geladene Widget-Einstellungen */
    public WidgetConfigs.WidgetSettings settings;

    /** Kurz-Titel für die Zeile (nur Anzeige) */
    public String title;

    /** Beschreibungszeile (nur Anzeige) */
    public String subtitle;
}
