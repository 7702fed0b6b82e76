/*
 * Runs the blocked lists through the app's screens against the live site while a user is logged
 * in. The test blocks a user and a topic, changes the user's flags through the dialog, and
 * unblocks both from the context menu. It checks the list text, the application's in-memory sets
 * and the site's favorites page after each step. Finally it opens a forum page and a topic page to
 * see that the unblocked posts and topic show again.
 */
package adam.bhol;

import static adam.bhol.BookmarksTest.contextMenu;
import static adam.bhol.BookmarksTest.list;
import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.fragments.BlockedTopicsListFragment;
import adam.bhol.fragments.BlockedUsersListFragment;
import adam.bhol.fragments.ForumFragment;
import adam.bhol.fragments.TopicFragment;
import adam.bhol.model.Reply;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.util.BholUtil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedTest {

	/**
	 * Renders row i through the adapter, so the check sees the text that describe produced.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
	}

	/**
	 * True when the site's favorites page, fetched with the session cookie, holds a value
	 * attribute equal to the id.
	 */
	private static boolean refused(String id) {
		return BholUtil.getPage("https://www.bhol.co.il/forums/userfavorites.asp", BholUtil.getCookie()).contains("value='" + id + "'");
	}

	@Test
	public void changeAndUnblockUsersAndTopics() throws Exception {
		TestSupport.logIn("sara", "sara123");
		BHOLApplication app = BHOLApplication.instance;
		// blockUser sets both the replies and topics flags, which the first row's expected text
		// reflects.
		app.blockUser("david", "104");
		app.blockTopic("עזרה בשיעורי בית בחשבון", "3108");

		BlockedActivity blocked = BookmarksTest.navigate(Robolectric.buildActivity(BHOLActivity.class).setup().get(), 5);
		final ListView users = list(blocked, BlockedUsersListFragment.class);
		assertEquals("david - תגובות אשכולות", row(users, 0));
		users.performItemClick(null, 0, 0);
		// Running the main looper's queue lets the dialog that the click opened be created and
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.blockReplies)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.blockMessages)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The update reaches the list through the content observer, so the test waits instead of
		// asserting at once.
		waitFor("changed row", () -> "david - אשכולות הודעות".equals(row(users, 0)));
		assertFalse(app.getBlocked(BHOLApplication.BLOCKED_REPLIES).contains("104"));
		assertTrue(app.getBlocked(BHOLApplication.BLOCKED_USER_TOPICS).contains("104"));
		assertTrue(app.getBlocked(BHOLApplication.BLOCKED_MESSAGE).contains("104"));
		waitFor("the site refusing david", () -> refused("104"));

		contextMenu(users, 0, "בטל חסימה");
		assertEquals(0, users.getCount());
		// Set numbers 0 to 2 are all checked, so the user must be gone from each of them.
		for (int set = 0; set < 3; set++)
			assertFalse(app.getBlocked(set).contains("104"));
		waitFor("the site taking david again", () -> !refused("104"));

		((FragmentTabHost) blocked.findViewById(android.R.id.tabhost)).setCurrentTabByTag("topics");
		ListView topics = list(blocked, BlockedTopicsListFragment.class);
		assertEquals("עזרה בשיעורי בית בחשבון", row(topics, 0));
		contextMenu(topics, 0, "בטל חסימה");
		assertEquals(0, topics.getCount());
		assertFalse(app.getBlocked(BHOLApplication.BLOCKED_TOPICS).contains("3108"));

		ForumDisplayer forum = Robolectric.buildActivity(ForumDisplayer.class,
				new Intent(blocked, ForumDisplayer.class).putExtra("forum", 771).putExtra("page", 1)).setup().get();
		ListView rows = list(forum, ForumFragment.class);
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < rows.getCount(); i++)
			shown.add(((Topic) rows.getItemAtPosition(i)).topic + ((Topic) rows.getItemAtPosition(i)).authorID);
		assertTrue(shown.contains("3107104") && shown.contains("3108105"));
		TopicDisplayer topic = Robolectric.buildActivity(TopicDisplayer.class,
				new Intent(blocked, TopicDisplayer.class).putExtra("topic", "3103")).setup().get();
		ListView replies = list(topic, TopicFragment.class);
		// Position 1 is a reply by the unblocked user, which the topic page would have dropped
		// while he was blocked for replies.
		assertEquals("104", ((Reply) replies.getItemAtPosition(1)).userID);
	}
}
