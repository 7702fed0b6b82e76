/*
 * Exercises what the app stores on the device, under Robolectric: the forums table behind
 * ForumsDAO, the schema upgrade from a version-1 database, and the counters that GA.init writes
 * into a SharedPreferences file. A DAO must be opened before it answers queries, and after close
 * its getForumsNames returns null. The upgrade test builds the old table by hand before any DAO
 * opens, so the DAO's own open has to do the migration. The session test runs init twice on the
 * same preferences and edits them in between, so the second start sees an earlier session.
 */
package adam.bhol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adam.bhol.model.Forum;
import adam.bhol.provider.ForumsDAO;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app keeps on the device: the forums database and GA's session counts. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	/**
	 * All tests share this context. The first test expects a single seeded forum, so it relies on
	 * each test starting with an empty database.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void forumsAndTheirLastVisits() {
		ForumsDAO dao = new ForumsDAO(context);
		dao.open();
		// A new database already holds one forum, number 771, before anything is added.
		List<Forum> forums = dao.getForumsNames();
		assertEquals(1, forums.size());
		assertEquals(771, forums.get(0).number);

		// Both rows share forum number 17053. The id starts at 0, and addForum must fill in the
		// assigned row id, because the assert on ids and removeForum(second.id) depend on it.
		Forum first = new Forum(0, "אקטואליה", 17053, true, false, "2001/01/01 00:00");
		Forum second = new Forum(0, "אקטואליה 2", 17053, false, true, "2020/05/01 10:00");
		dao.addForum(first);
		dao.addForum(second);
		assertTrue(second.id > first.id);

		// The latest visit of any row of the forum counts; setting it sets every row.
		assertEquals("2020/05/01 10:00", dao.getLastVisited(17053));
		// A forum number with no rows gives null, not an empty string.
		assertNull(dao.getLastVisited(999));
		dao.setLastVisited(17053, "2021/01/01 00:00");
		// Index 1 is the first added row, after the seeded forum at 0. Its stamp changed even
		// though setLastVisited was given only the forum number.
		assertEquals("2021/01/01 00:00", dao.getForumsNames().get(1).lastSeen);

		first.name = "חדשות";
		// updateForum and removeForum each return the number of rows they touched, one here. The
		// update finds its row by the id that addForum filled in.
		assertEquals(1, dao.updateForum(first));
		assertEquals(1, dao.removeForum(second.id));
		forums = dao.getForumsNames();
		// The seeded forum and the renamed first row remain, and the removed row is gone.
		assertEquals(2, forums.size());
		assertEquals("חדשות", forums.get(1).name);
		assertTrue(forums.get(1).sticky);

		dao.close();
		// After close the DAO returns null instead of throwing.
		assertNull(dao.getForumsNames());
	}

	@Test
	public void aVersionOneDatabaseIsUpgraded() {
		// Deleting first means the old schema is built from nothing, not on top of a newer
		// database left by another test.
		context.deleteDatabase("adam");
		SQLiteDatabase old = context.openOrCreateDatabase("adam", 0, null);
		// The version-1 forums table has only an id, a name and a number. It has no flag or
		// last-visit columns, and there are no bookmarks or blocked tables.
		old.execSQL("create table forums(_id integer primary key autoincrement, name text not null, forum integer not null)");
		old.execSQL("insert into forums(name, forum) values ('ישן', 555)");
		old.setVersion(1);
		old.close();

		ForumsDAO dao = new ForumsDAO(context);
		// Opening runs the upgrade from version 1. open returns the underlying database, which the
		// lines below use to check the new tables directly.
		SQLiteDatabase db = dao.open();
		Forum forum = dao.getForumsNames().get(0);
		assertEquals("ישן", forum.name);
		assertFalse(forum.sticky || forum.moderator);
		// The upgrade gives the existing row false flags and the default last-visit stamp.
		assertEquals("2001/01/01 00:00", forum.lastSeen);
		// These inserts throw if the upgrade did not create the bookmarks and blocked tables with
		// these columns.
		db.execSQL("insert into bookmarks(title, topic, page) values ('t', 1, 1)");
		db.execSQL("insert into blocked(num, name, type, reply, topic, message) values (1, 'n', 0, 1, 1, 0)");
		// The upgrade ends at schema version 5.
		assertEquals(5, db.getVersion());
		dao.close();
	}

	@Test
	public void everyStartCountsASession() {
		SharedPreferences prefs = context.getSharedPreferences("ga", 0);
		// The first init on empty preferences picks a client id, records the first session and
		// counts one session.
		new GA().init(prefs);
		long client = prefs.getLong("CLIENT_ID", 0);
		long first = prefs.getLong("FIRST_SESSION", 0);
		assertTrue(client >= 1200000000L && client < 1500000000L);
		assertEquals(1, prefs.getLong("SESSIONS", 0));

		// An earlier run's session becomes the last session of the next.
		prefs.edit().putLong("CURRENT_SESSION", first - 100).commit();
		GA ga = new GA();
		ga.init(prefs);
		assertEquals(2, prefs.getLong("SESSIONS", 0));
		assertEquals(client, prefs.getLong("CLIENT_ID", 0));
		assertTrue(prefs.getLong("CURRENT_SESSION", 0) >= first);

		// utms counts calls on one GA instance: 1 here and 2 on the next call. The encoded cookie
		// parameter carries the client id, the first session, the previous session (first - 100)
		// and then the session count 2.
		String hit = ga.generateGA("UA-1", "forum", "UTF-8");
		assertTrue(hit.contains("&utms=1&"));
		assertTrue(hit, hit.contains("__utma%3D130484060." + client + "." + first + "." + (first - 100) + "."));
		assertTrue(hit.contains(".2%3B%2B__utmz%3D130484060." + first + ".2.1."));
		assertTrue(ga.generateGA("UA-1", "forum", "UTF-8").contains("&utms=2&"));
	}
}
