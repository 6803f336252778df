package app.data;

/**
 * Outcome of {@link Quake#parseQuakes}.
 */
public class ParseResult {
	/** Text for the user ("N new earthquakes"), null when nothing was added. */
	public String message;
	/** Epoch seconds of the newest parsed quake. */
	public long latestTime;
	public int added, updated, rejected;
}
