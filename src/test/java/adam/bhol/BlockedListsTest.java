package adam.bhol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adam.bhol.provider.BookmarkProvider;

import android.database.Cursor;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blocked table and the in-memory sets that BHOLApplication keeps in step with it. */
@RunWith(RobolectricTestRunner.class)
public class BlockedListsTest {

	private final BHOLApplication app = BHOLApplication.instance;

	/** The row of num as "type reply topic message", or "none". */
	private String row(String num) {
		Cursor c = app.getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, null, "num=?", new String[] { num }, null);
		try {
			if (c.getCount() > 1)
				return "duplicate";
			if (!c.moveToFirst())
				return "none";
			return c.getInt(c.getColumnIndex("type")) + " " + c.getInt(c.getColumnIndex("reply")) + " "
					+ c.getInt(c.getColumnIndex("topic")) + " " + c.getInt(c.getColumnIndex("message"));
		} finally {
			c.close();
		}
	}

	/** Which of the replies, user topics and messages sets hold num, as "1 1 0". */
	private String sets(String num) {
		return in(BHOLApplication.BLOCKED_REPLIES, num) + " " + in(BHOLApplication.BLOCKED_USER_TOPICS, num) + " "
				+ in(BHOLApplication.BLOCKED_MESSAGE, num);
	}

	private int in(int type, String num) {
		Set<String> set = app.getBlocked(type);
		return set.contains(num) ? 1 : 0;
	}

	@Test
	public void blockingAUserKeepsTableAndSetsInStep() {
		app.blockMessage("dan", "201");
		assertEquals("0 0 0 1", row("201"));
		assertEquals("0 0 1", sets("201"));

		// Blocking him for posts keeps the message block.
		app.blockUser("dan", "201");
		assertEquals("0 1 1 1", row("201"));
		assertEquals("1 1 1", sets("201"));

		Cursor c = app.getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, null, "num=?", new String[] { "201" }, null);
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		app.updateUser(id, "201", false, true, false);
		assertEquals("0 0 1 0", row("201"));
		assertEquals("0 1 0", sets("201"));

		app.unblockUser(201);
		assertEquals("none", row("201"));
		assertEquals("0 0 0", sets("201"));

		// A new user is blocked for posts, not for messages.
		app.blockUser("eli", "202");
		assertEquals("0 1 1 0", row("202"));
		assertEquals("1 1 0", sets("202"));
	}

	@Test
	public void blockingATopic() {
		app.blockTopic("הדיון הזה ננעל", "3103");
		assertEquals("1 0 0 0", row("3103"));
		assertTrue(app.getBlocked(BHOLApplication.BLOCKED_TOPICS).contains("3103"));
		assertEquals("0 0 0", sets("3103"));

		app.unblockTopic("3103");
		assertEquals("none", row("3103"));
		assertFalse(app.getBlocked(BHOLApplication.BLOCKED_TOPICS).contains("3103"));
	}
}
