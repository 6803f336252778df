package com.garmetec.garmetec.s;

/**
 * Stores plate boundaries into table pboundaries, in the record format of FaultLoader.
 */
public final class PlateLoader {
    private PlateLoader() {}

    /**
     * Progress is reported for table 8, counting from 12903 as ActivityMapLayers reads it.
     *
     * @return the number of records stored
     */
    public static int load(String raw) {
        return FaultLoader.load(raw, "pboundaries", 8, 12903);
    }
}
