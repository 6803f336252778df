/*
 * Robolectric tests that feed '$'- and '@'-separated text, or JSON, straight to the import methods
 * and then check the rows. They cover volcanoes with their status and news, felt reports and
 * deletions, an article saved twice, and a tsunami bulletin read back.
 */
package app.data;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

	@Test
	public void volcanoRowsImported() {
		String full = "501$Testa$Stratovolcano$A test volcano$Italy$37.7$15.0$3000$1$5$$$$1669,&nbsp;2021$Strombolian$Active";
		String status = "501$3$Erupting$6";
		String news = "501$2$$9001$Testa: new lava flow$7$1700000000$Lava on the south flank$orange$https://ref.example/1";
		// One full row, one status row and one news row for uid 501, joined with '@'. Only the
		// full row adds to the first count.
		int[] counts = Volcano.importVolcanoes(full + "@" + status + "@" + news);
		assertArrayEquals(new int[]{1, 0}, counts);

		Volcano v = Volcano.getByUid(501);
		assertEquals("Testa", v.name);
		// "&nbsp;" in the eruption list comes back as a plain space.
		assertEquals("1669, 2021", v.eruptions);
		// The stored status 2 and the text "new lava flow" come from the news row, not from the
		// status row's 3 and "Erupting". The "Testa: " prefix is cut from the news title.
		assertEquals(2, v.status);
		assertEquals("new lava flow", v.statusDescriptive);
		VolcanoNews n = Volcano.getNewsForVolcano(501);
		assertEquals("Lava on the south flank", n.summary);

		// a full row whose trailing fields are empty keeps the full layout
		Volcano.importVolcanoes("502$Vuoto$Shield$$Chile$-30.1$-70.2$1200$0$1$$$$$");
		assertEquals("Vuoto", Volcano.getByUid(502).name);
		// a volcano without coordinates is neither stored nor counted
		assertArrayEquals(new int[]{0, 0}, Volcano.importVolcanoes("503$Nulla$Shield$$Chile$0$0$1200$0$1$$$$$"));

		Bundle b = Volcano.importNewsItem("501$2$$9002$Testa: ash plume$8$1700000500$Ash$red$https://ref.example/2");
		// The title becomes the name plus an en dash and "news", and desc is the headline with the
		// name prefix removed.
		assertEquals("Testa \u2013 news", b.getString("title"));
		assertEquals("ash plume", b.getString("desc"));
	}

	@Test
	public void feltReportsImportedAndDeleted() {
		// The third record "9$bad" is too short and is skipped, so only two are added.
		int added = QuakeReport.importEqReports("1$100$1700000000$38.1$23.2$Athens$4$Strong$4.5@"
				+ "2$100$1700000050$38.2$23.3$Piraeus$3$Felt$4.5@9$bad");
		assertEquals(2, added);
		QuakeReport r = QuakeReport.getByUid(1, "quake_reports");
		assertEquals("Athens", r.loc);
		assertEquals(1700000000, r.time);

		// Setting the second field to 0 clears the felt flag that FULL sets. A felt quake is kept
		// on deletion, as BackgroundTasksTest shows.
		Quake.save("earthquakes", QuakeLineParser.parse(QuakeDataTest.FULL.replace("$1$1700000100", "$0$1700000100"),
				false, 0, 0, 0, false, 0, 0));
		// "1$0" removes report 1 and "123456$1" removes quake 123456. The return value counts both
		// removals.
		assertEquals(2, QuakeReport.importDeletedData("1$0@123456$1"));
		assertNull(QuakeReport.getByUid(1, "quake_reports"));
		assertNotNull(QuakeReport.getByUid(2, "quake_reports"));
		assertNull(Quake.getById(123456));
	}

	@Test
	public void articleSavedTwiceKeepsOneRow() {
		for (int i = 0; i < 2; i++)
			Article.saveArticle(1, 0, 1700000000, i, 0, "Quake swarm", "Text", "", "", "https://news.example/a1",
					3, "src", "a1", "", "", "");
		// Both calls differ only in the fourth argument, and the second replaces the first.
		assertEquals(1, DatabaseHelper.countRows("articles", null));
	}

	@Test
	public void tsunamiBulletinFoundByGetRecent() throws Exception {
		// no dates given: published now and active for two hours
		JSONObject alert = new JSONObject().put("uid", 77).put("title", "Tsunami warning").put("alertLevel", 2);
		assertTrue(TsunamiAlert.saveFromJson(alert) > 0);
		Cursor c = TsunamiAlert.getRecent(0);
		assertTrue(c.moveToFirst());
		assertEquals("Tsunami warning", TsunamiAlert.fromCursor(c).title);
		c.close();
		// The bulletin's alertLevel 2 is the highest active level while its two-hour window lasts.
		assertEquals(2, TsunamiAlert.getHighestActiveAlert());
	}
}
