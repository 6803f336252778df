/*
 * Robolectric tests of quake parsing and its helpers. They cover a feed text parsed and stored, a
 * compact line resolved against reference values, and the download planner's URLs and per-horizon
 * counts. They also check the caches that hold back repeat notifications and repeated lines.
 */
package app.data;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuakeDataTest {

	/**
	 * One full '$'-separated feed line with id 123456, also used by StoredDataTest. Magnitude 45
	 * and depth 105 are in tenths: the tests expect 4.5 and 10.5.
	 */
	static final String FULL = "123456$1$1700000100$0$1700000000$45$ml$105$2$$38.5$23.1$Crete#$$GR$3$1$10$0$0";

	@Test
	public void feedLinesParsedAndStored() {
		// A shorter line with zeroed fields, which is counted as rejected rather than stored.
		String rejected = "123457$0$0$0$1700000000$45$ml$105$2$$0$0$Nowhere";
		ParseResult r = Quake.parseQuakes(FULL + "\n" + rejected + "\n", RuntimeEnvironment.getApplication(), false, 0);
		assertEquals(1, r.added);
		assertEquals(1, r.rejected);
		assertEquals(1700000000L, r.latestTime);
		Quake q = Quake.getById(123456);
		// The place "Crete#" with country code GR comes back as "Crete, Greece".
		assertEquals("Crete, Greece", q.location);
		assertEquals(4.5, q.magnitude, 1e-9);
		assertEquals(10.5, q.depth, 1e-9);
		assertTrue(q.felt);
		assertEquals(1, Quake.totalCount);

		// the same record again updates its row
		r = Quake.parseQuakes(FULL, RuntimeEnvironment.getApplication(), false, 0);
		// Parsing the same id again updates the row in place, so there is still only one row.
		assertEquals(1, r.updated);
		assertEquals(1, DatabaseHelper.queryRows("earthquakes", "parentid=0").size());
	}

	@Test
	public void compactLineUsesReferences() {
		// The first two fields are offsets from the references. The id is 200000 − 76544 = 123456,
		// and the update time is 1700000200 − 100. This line has one field fewer than FULL, yet
		// the longitude still lands at 23.1.
		Quake q = QuakeLineParser.parse("76544$100$0$0$45$ml$105$2$$38.5$23.1$Crete#$$GR$3$1$10$0$0",
				true, 200000, 1700000200L, 1700000000L, false, 0, 0);
		assertEquals(123456, q.id);
		assertEquals(1700000100L, q.updateTime);
		assertEquals(1700000000L, q.time);
		assertEquals(23.1, q.longitude, 1e-9);
	}

	@Test
	public void plannerUrlForState() {
		QuakeDownloadPlanner.reset(false);
		// Each requested age maps to a file horizon: 3600 s asks for the 86400 s file, and 700000
		// s asks for the 31622400 s file.
		assertEquals("https://www.feed-host.example/app/data/quakes-4-86400-0.dat", QuakeDownloadPlanner.urlFor(4.7, 3600, true));
		assertEquals("https://www.feed-host.example/app/data/quakes-6-31622400-0.dat", QuakeDownloadPlanner.urlFor(3.2, 700000, false));
	}

	@Test
	public void plannerClearForClearsShorterHorizons() {
		QuakeDownloadPlanner.reset(false);
		assertTrue(QuakeDownloadPlanner.accept(3, 172800, 100, 50));
		// After accepting 100 at horizon 172800, the shorter 86400 horizon reports 99 for
		// magnitude 3. Clearing the longer 604800 horizon sets it to 0.
		assertEquals(99, QuakeDownloadPlanner.maxCount(3, 86400));
		QuakeDownloadPlanner.clearFor(604800);
		assertEquals(0, QuakeDownloadPlanner.maxCount(3, 86400));
	}

	@Test
	public void cachesKeepOutRepeats() {
		long now = System.currentTimeMillis() / 1000;
		Quake q = QuakeLineParser.parse(FULL, false, 0, 0, 0, false, 0, 0);
		assertFalse(NotifiedQuakeCache.wasNotified(q, now));
		NotifiedQuakeCache.record(q, now, 0);
		// A different id with magnitude 4.8 instead of 4.5 still counts as notified. The cache
		// therefore matches near-duplicates, not only exact ids.
		Quake near = QuakeLineParser.parse(FULL.replace("123456$", "123458$").replace("$45$", "$48$"), false, 0, 0, 0, false, 0, 0);
		assertTrue(NotifiedQuakeCache.wasNotified(near, now));

		assertFalse(ProcessedLineCache.wasProcessed(FULL));
		ProcessedLineCache.markProcessed(FULL);
		assertTrue(ProcessedLineCache.wasProcessed(FULL));
		// Lines are matched whole, so one extra character makes a new line.
		assertFalse(ProcessedLineCache.wasProcessed(FULL + "1"));
		// a line marked again outlives the eviction of its first slot
		ProcessedLineCache.markProcessed(FULL);
		for (int i = 0; i < 999; i++)
			ProcessedLineCache.markProcessed("line " + i);
		assertTrue(ProcessedLineCache.wasProcessed(FULL));
	}
}
