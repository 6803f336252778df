/*
 * Picks a feed URL for a magnitude and time horizon and records stored downloads, so the next
 * request can ask for only a short recent window instead of the whole horizon. counts holds, per
 * magnitude row and long horizon column, the largest value accepted, which through accept(String,
 * long) is one less than the download time. urlFor compares the current epoch seconds with the
 * largest such value from maxCount. With nothing recorded, or once half the horizon has passed, it
 * asks for a full download (window 0); otherwise it asks for the smallest short window covering
 * the elapsed time. reset and clearFor zero parts of the table.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public abstract class QuakeDownloadPlanner {

    private static final int MAG_CLASSES = 9;
    /**
     * Incremental windows in seconds, tried smallest first by windowFor.
     */
    private static final int[] shortWindows = {60, 120, 300, 900, 1200, 1800, 3600, 7200, 14400, 86400};
    /**
     * Horizon columns of counts: two hours, a day, two days, a week and 31622400 seconds.
     */
    private static final int[] longWindows = {7200, 86400, 172800, 604800, 31622400};
    private static final int[] allWindows = {60, 120, 300, 900, 1200, 1800, 3600, 7200, 14400, 86400, 172800, 604800};
    /**
     * Nine magnitude rows by five horizon columns.
     */
    private static final long[][] counts = new long[MAG_CLASSES][longWindows.length];
    /**
     * Maps each long window to its column; indexOf throws for any other value.
     */
    private static final Map indexByWindow = new HashMap();

    static {
        for (int idx = 0; idx < longWindows.length; idx++) {
            indexByWindow.put(longWindows[idx], idx);
        }
    }

    /**
     * Floors, then clamps to 0..6, so 7.3 gives 6 and -0.5 gives 0.
     */
    private static int clampMagClass(double magnitude) {
        int magClass = (int) Math.floor(magnitude);
        if (magClass < 0) {
            magClass = 0;
        }
        return magClass > 6 ? 6 : magClass;
    }

    /**
     * Returns the maximum over rows 0 to the row from magRowFor (capped at 7) and over every long
     * horizon of at least horizon. Horizons over 604800 always use row 6.
     */
    public static long maxCount(int magClass, int horizon) {
        int maxRow = magRowFor(horizon, magClass);
        if (maxRow < 0) {
            maxRow = 0;
        }
        if (maxRow > 7) {
            maxRow = 7;
        }
        long maxValue = 0L;
        for (int row = 0; row <= maxRow; row++) {
            for (int value : longWindows) {
                if (value >= horizon) {
                    maxValue = Math.max(maxValue, counts[row][indexOf(value)]);
                }
            }
        }
        return maxValue;
    }

    /**
     * force always asks for a full download. Example: magnitude 4.7 and horizon 3000 give class 4
     * and horizon 86400. If the largest count is now minus 250, 250 is under 43200 and windowFor
     * gives 300, so the URL ends quakes-4-86400-300.dat.
     */
    public static String urlFor(double magnitude, int horizon, boolean force) {
        int magClass = clampMagClass(magnitude);
        horizon = ceilWindow(horizon);
        int magRow = magRowFor(horizon, magClass);
        String url = null;
        if (force) {
            url = buildUrl(magRow, horizon, 0);
        } else {
            long maxI = maxCount(magRow, horizon);
            long now = nowSeconds();
            if (maxI <= 0L) {
                url = buildUrl(magRow, horizon, 0);
            } else {
                long el = now - maxI;
                if (el <= 0L) {
                    url = buildUrl(magRow, horizon, shortWindows[0]);
                } else if (el >= horizon * 0.5) {
                    url = buildUrl(magRow, horizon, 0);
                } else {
                    int window = windowFor(el);
                    if (window < 0) {
                        url = buildUrl(magRow, horizon, 0);
                    } else {
                        url = buildUrl(magRow, horizon, window);
                    }
                }
            }
        }
        return url;
    }

    /**
     * Records a stored download of a URL from urlFor at time (epoch seconds): a full download
     * (window 0) covers its whole horizon.
     */
    public static boolean accept(String url, long time) {
        // Reads the three numbers after the last "quakes-" and before the last dot, so
        // quakes-4-86400-300.dat gives class 4, horizon 86400 and window 300; a URL of another
        // shape throws.
        String[] p = url.substring(url.lastIndexOf("quakes-") + 7, url.lastIndexOf('.')).split("-");
        int horizon = Integer.parseInt(p[1]), window = Integer.parseInt(p[2]);
        return accept(Integer.parseInt(p[0]), horizon, time, window > 0 ? window : horizon);
    }

    public static String buildUrl(int magClass, int horizon, int window) {
        // accept(String, long) parses this layout back, so the two must change together.
        return "https://www.feed-host.example/app/data/quakes-" + magClass + "-" + horizon + "-" + window + ".dat";
    }

    private static int indexOf(int horizon) {
        Integer idx = (Integer) indexByWindow.get(horizon);

        if (idx == null) {
            throw new IllegalArgumentException("Unsupported time horizon: " + horizon);
        }
        return idx;
    }

    private static int floorWindow(int horizon) {
        // Largest long window not above horizon, or 0 below 7200.
        if (horizon >= 31622400) {
            return 31622400;
        }
        if (horizon >= 604800) {
            return 604800;
        }
        if (horizon >= 172800) {
            return 172800;
        }
        if (horizon >= 86400) {
            return 86400;
        }
        return horizon >= 7200 ? 7200 : 0;
    }

    private static int ceilWindow(int window) {
        // Smallest of 86400, 172800 or 604800 that is at least window, else 31622400; it never
        // gives 7200.
        if (window <= 86400) {
            return 86400;
        }
        if (window <= 172800) {
            return 172800;
        }
        return window <= 604800 ? 604800 : 31622400;
    }

    private static int magRowFor(int horizon, int magClass) {
        return horizon <= 604800 ? magClass : 6;
    }

    private static long nowSeconds() {
        // Truncates to whole seconds.
        return System.currentTimeMillis() / 1000L;
    }

    private static int windowFor(long value) {
        // Smallest short window at least value, or -1 above 86400, which urlFor turns into a full
        // download.
        for (int window : shortWindows) {
            if (window >= value) {
                return window;
            }
        }

        return -1;
    }

    /**
     * true keeps the 31622400 column of rows 6 to 8; false clears every cell.
     */
    public static void reset(boolean resetMagClass6) {
        for (int magClass = 0; magClass <= 8; magClass++) {
            for (int horizon : longWindows) {
                if (!resetMagClass6 || magClass < 6 || horizon != 31622400) {
                    counts[magClass][indexOf(horizon)] = 0L;
                }
            }
        }
    }

    /**
     * If horizon is not a long window, indexOf throws, but only after row 0's smaller columns are
     * already zeroed.
     */
    public static void clearFor(int horizon) {
        for (int magClass = 0; magClass <= 8; magClass++) {
            for (int horizons : longWindows) {
                if (horizons <= horizon) {
                    counts[magClass][indexOf(horizons)] = 0L;
                }
            }

            counts[magClass][indexOf(horizon)] = 0L;
        }
    }

    /**
     * Through accept(String, long), quakeCount is the download time and returnedLines the window
     * it covers; a year horizon is stored in row 6 or above. The update is refused when the
     * covered range starts more than one second after the largest stored value. Example: with 1000
     * stored, time 1400 and window 300 give 1100 and are refused, while window 600 gives 800 and
     * stores 1399.
     */
    public static boolean accept(int magClass, int horizon, long quakeCount, int returnedLines) {
        if (magClass >= 0 && magClass <= 8) {
            if (!indexByWindow.containsKey(horizon)) {
                throw new IllegalArgumentException("Unsupported horizon bucket: " + horizon);
            }
            if (horizon == 31622400) {
                if (magClass < 6) {
                    magClass = 6;
                }
            }
            if (quakeCount <= 1L) {
                return false;
            }
            if (returnedLines <= 0) {
                return false;
            }
            int window = floorWindow(horizon);
            if (window <= 0) {
                return false;
            }
            if (returnedLines <= 0) {
                return false;
            }
            if (window == 31622400 && magClass < 6) {
                return false;
            }
            long newValue = quakeCount - 1L;
            long maxValue = maxCount(magClass, window);
            if (maxValue > 0L && quakeCount - returnedLines > maxValue + 1L) {
                return false;
            }
            int idx = indexOf(window);
            long value = Math.max(counts[magClass][idx], newValue);
            counts[magClass][idx] = value;
            return true;
        }
        throw new IllegalArgumentException("magClass out of range: " + magClass);
    }
}
