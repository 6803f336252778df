package app.data;

import app.location.AppConstants;
import com.garmetec.garmetec.ParseUtils;
import util.Logger;

import java.util.Locale;

/**
 * Parses one '$'-separated quake record line.
 */
public abstract class QuakeLineParser {

    private static final Locale locale = Locale.ENGLISH;

    // English display name for a two-letter country code, null for anything else.
    static String countryName(String cc) {
        if (cc == null || cc.length() != 2) {
            return null;
        }
        return new Locale("", cc).getDisplayCountry(locale);
    }

    /**
     * Returns "" for a null array, a missing index or a null element, so short lines read as empty
     * fields instead of throwing.
     */
    private static String partAt(String[] parts, int index) {
        if (parts == null) {
            return "";
        }
        if (index < 0 || index >= parts.length) {
            return "";
        }
        String value = parts[index];
        return value != null ? value : "";
    }

    /**
     * Parse a single quake line.
     *
     * @param line             the record line
     * @param compact          {@code true} for the compact layout without the flag field, whose ids
     *                         and times are stored as differences from the reference values below
     * @param refId            reference id that compact ids are subtracted from
     * @param refTimeInSeconds reference value that the compact update time is subtracted from
     * @param latestQuakeTime  reference value that the compact quake time is subtracted from
     * @param useLatitude      whether to compute distance and intensity from the given position
     * @param lat              user latitude.
     * @param lon              user longitude.
     * @return the parsed quake, or {@code null} if the line is empty or invalid.
     */
    public static Quake parse(String line,
                              boolean compact,
                              int refId,
                              long refTimeInSeconds,
                              long latestQuakeTime,
                              boolean useLatitude,
                              double lat,
                              double lon) {
        if (line == null) {
            return null;
        }
        line = line.trim();
        if (line.isEmpty()) {
            return null;
        }

        // ---------- Placeholder path: no '$' at all -> just an id. ----------
        if (line.indexOf('$') < 0) {
            int parsedUid = ParseUtils.parseInt(line, 0);
            int uid = compact ? refId - parsedUid : parsedUid;
            Quake q = new Quake();
            q.id = uid;
            q.felt = true;
            return q;
        }

        // A limit of -1 keeps trailing empty fields, so field positions do not move when the last
        // values are blank.
        String[] s = line.split("\\$", -1);

        // ---------- Layout-shifted indices: the compact layout has no flag field. ----------
        int flagIdx       = compact ? -1 : 1;
        // In the full layout, field 1 is the flag and the rest follow from 2. The compact layout
        // shifts every later field one place left.
        int updateTimeIdx = compact ? 1 : 2;
        int linkedIdIdx   = compact ? 2 : 3;
        int timeIdx       = compact ? 3 : 4;
        int magIdx        = compact ? 4 : 5;
        int magTypeIdx    = compact ? 5 : 6;
        int depthIdx      = compact ? 6 : 7;
        int sourceIdIdx   = compact ? 7 : 8;
        int sourceNameIdx = compact ? 8 : 9;

        Quake tempQuake = new Quake();

        // ---------- Uid. ----------
        int uid = ParseUtils.parseInt(partAt(s, 0), 0);
        if (compact) {
            uid = refId - uid;
        }
        tempQuake.id = uid;

        // Ids of zero or less are rejected. In compact mode this also drops stored values of refId
        // or more.
        if (tempQuake.id <= 0) {
            Logger.log("parsed uid was " + tempQuake.id);
            return null;
        }

        if (!compact) {
            tempQuake.felt = "1".equals(partAt(s, flagIdx));
        }

        // ---------- Times and linked id. ----------
        long rawUpdateTime = partAt(s, updateTimeIdx).isEmpty()
                ? 0L
                : ParseUtils.parseLong(partAt(s, updateTimeIdx), 0L);
        // A compact time is an offset back from the reference, e.g. 1000000 − 300 = 999700. A
        // blank field gives the reference itself.
        tempQuake.updateTime = compact ? refTimeInSeconds - rawUpdateTime : rawUpdateTime;

        int linkedId = partAt(s, linkedIdIdx).isEmpty()
                ? 0
                : ParseUtils.parseInt(partAt(s, linkedIdIdx), 0);
        tempQuake.linkedId = linkedId;
        // A linked id of 0 means none, so it is not turned into refId.
        if (linkedId != 0 && compact) {
            tempQuake.linkedId = refId - linkedId;
        }

        long quakeTime = ParseUtils.parseLong(partAt(s, timeIdx), 0L);
        tempQuake.time = compact ? latestQuakeTime - quakeTime : quakeTime;

        // Magnitude and depth are stored in tenths, e.g. "45" gives 4.5 and "105" gives 10.5.
        tempQuake.magnitude = ParseUtils.parseInt(partAt(s, magIdx), 0) / 10.0;
        tempQuake.magType = partAt(s, magTypeIdx);
        tempQuake.depth = ParseUtils.parseInt(partAt(s, depthIdx), 0) / 10.0;
        tempQuake.sourceId = ParseUtils.parseInt(partAt(s, sourceIdIdx), 0);

        String sourceName = partAt(s, sourceNameIdx);
        if (!sourceName.isEmpty()) {
            tempQuake.sourceName = sourceName;
        } else {
            tempQuake.sourceName = AppConstants.sourceName(tempQuake.sourceId);
        }

        // Records linked to another quake carry no further fields.
        if (tempQuake.linkedId > 0)
            return tempQuake;

        // ---------- Position and location name. ----------
        tempQuake.latitude = ParseUtils.parseDouble(partAt(s, sourceNameIdx + 1));
        // Latitude, longitude and location follow the source name at sourceNameIdx+1, +2 and +3.
        tempQuake.longitude = ParseUtils.parseDouble(partAt(s, sourceNameIdx + 2));

        tempQuake.location = partAt(s, sourceNameIdx + 3);
        tempQuake.location = tempQuake.location.replace("YUNANISTAN", "Greece");
        tempQuake.location = tempQuake.location.replace("BULGARISTAN", "Bulgaria");

        tempQuake.intensity = 0d;
        tempQuake.distance = 0d;

        if (useLatitude) {
            double distance = tempQuake.distance = ParseUtils.distanceKm(lat, lon, tempQuake.latitude, tempQuake.longitude);
            // Distance is set whenever a position is used, but intensity is set only above
            // magnitude 2.1 and otherwise stays 0.
            if (tempQuake.magnitude > 2.1) {
                tempQuake.intensity = ParseUtils.intensity(
                        tempQuake.magnitude,
                        tempQuake.depth,
                        distance
                );
            }
        }

        // ---------- Remaining fields. ----------
        tempQuake.wFlag = "w".equals(partAt(s, sourceNameIdx + 4));
        tempQuake.countryCode = partAt(s, sourceNameIdx + 5);
        tempQuake.note = "";

        tempQuake.reportCount = ParseUtils.parseInt(partAt(s, sourceNameIdx + 6), 0);
        tempQuake.commentCount = ParseUtils.parseInt(partAt(s, sourceNameIdx + 7), 0);

        // A trailing '#' is replaced by the country name, when the code is known.
        if (tempQuake.location.endsWith("#")) {
            // For example, "Crete#" with code "GR" becomes "Crete, Greece". Without a usable name,
            // only the '#' is removed.
            String tempCountry = countryName(tempQuake.countryCode);
            if (tempCountry == null || tempCountry.isEmpty()) {
                tempQuake.location = tempQuake.location.substring(0, tempQuake.location.length() - 1);
            } else {
                tempQuake.location = tempQuake.location.substring(0, tempQuake.location.length() - 1) + ", " + tempCountry;
            }
        }

        tempQuake.locationKey = ParseUtils.searchKey(tempQuake.location);

        tempQuake.score = ParseUtils.parseInt(partAt(s, sourceNameIdx + 8), 0);
        tempQuake.photoCount = ParseUtils.parseInt(partAt(s, sourceNameIdx + 9), 0);
        tempQuake.videoCount = ParseUtils.parseInt(partAt(s, sourceNameIdx + 10), 0);

        // Lines with magnitude above 9.9 or a position of exactly 0,0 are rejected. Linked records
        // have already returned above and skip this check.
        if (tempQuake.magnitude > 9.9 || (tempQuake.latitude == 0 && tempQuake.longitude == 0))
            return null;

        return tempQuake;
    }
}
