/*
 * Robolectric tests of the menu a double-tap on a post opens in TopicDisplayer. As the assertions
 * show, the writer's own posts get seven items, others' posts five, and a moderator seven on
 * others' posts; item 0 starts PostMessageActivity, 1 ViewProfile, 2 HistoryDisplayer, 3 blocks
 * the user, 4 quotes, 5 edits, 6 deletes. Fixtures are made by posting forms straight to the site
 * with the login cookie, then read back through BholUtil and TopicTest's helpers.
 */
package adam.bhol;

import static adam.bhol.TestSupport.*;
import static adam.bhol.TopicTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Reply;
import adam.bhol.model.Topic;
import adam.bhol.paging.HistoryDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.util.BholUtil;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplyMenuTest {

	/** Double-taps row i of the shown page and returns the menu it opens. */
	static ShadowAlertDialog menu(TopicDisplayer d, int i) {
		ListView l = list(d);
		View v = l.getAdapter().getView(i, null, l);
		// All four events share one base time so their spacing is exact.
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < 4; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t + k / 2 * 100, t + k * 50, k % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	static Intent pick(TopicDisplayer d, int row, int item) {
		// Clicks the item, then returns whatever activity it started.
		menu(d, row).clickOnItem(item);
		return shadowOf(d).getNextStartedActivity();
	}

	static void yes(final String toast) throws Exception {
		// -1 is AlertDialog.BUTTON_POSITIVE, the confirm button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		// The action's toast comes from background work, so it is polled for.
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://forums.bhol.co.il/forums/post_process.asp").openConnection();
		// setDoOutput makes the request a POST carrying the form as its body.
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", BholUtil.getCookie());
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes());
		// Reading the response sends the request and waits for the site to handle it before the
		// page is read back.
		c.getInputStream().close();
	}

	static int indexOf(List<Reply> l, String user) {
		int i = 0;
		// Index of the first post by the user.
		while (!l.get(i).userName.equals(user))
			i++;
		return i;
	}

	@Test
	public void replyMenu() throws Exception {
		logIn("david", "david123");
		// id is an array so the lambdas below can read the topic id set inside the loop.
		final String subject = "t9x" + System.nanoTime(), id[] = { null };
		post("method_type=topic&forum_id=3500&Subject=" + subject + "&0=opening");
		// The unique subject identifies the new topic on page 1 of forum 3500.
		for (Topic t : BholUtil.parseForum(BholUtil.getPage("https://www.bhol.co.il/forums/forum.asp?forum_id=3500&page=1", BholUtil.getCookie()), true))
			if (t.title.equals(subject))
				id[0] = t.topic;
		post("method_type=reply&topic_id=" + id[0] + "&Subject=re&0=" + subject + "r");
		List<Reply> r = site(id[0], 1);
		TopicDisplayer d = open(new Intent().putExtra("topic", id[0]).putExtra("forum", 3500));
		shown(d);
		// david wrote both posts, so the menu shows all seven items.
		assertEquals(7, menu(d, 1).getItems().length);

		Intent i = pick(d, 1, 0);
		assertEquals(PostMessageActivity.class.getName(), i.getComponent().getClassName());
		// Item 0 passes the post writer's user id as author.
		assertEquals(r.get(1).userID, i.getStringExtra("author"));
		i = pick(d, 1, 1);
		assertEquals(ViewProfile.class.getName(), i.getComponent().getClassName());
		assertEquals("david", i.getStringExtra("user"));
		// The profile is opened with the name extra and the card address as data.
		assertEquals("https://www.bhol.co.il/forums/usercard.asp?uid=" + r.get(1).userID, i.getDataString());
		i = pick(d, 1, 2);
		assertEquals(HistoryDisplayer.class.getName(), i.getComponent().getClassName());
		assertEquals(r.get(1).userID, i.getStringExtra("user"));
		assertEquals("david", i.getStringExtra("username"));
		i = pick(d, 1, 4);
		assertEquals("quote", i.getStringExtra("method"));
		// The quote carries the post's stored html as the message.
		assertEquals(r.get(1).reply, i.getStringExtra("message"));
		i = pick(d, 1, 5);
		assertEquals("edit", i.getStringExtra("method"));
		assertEquals(r.get(1).replyID, i.getStringExtra("reply"));
		assertEquals(Integer.parseInt(id[0]), i.getIntExtra("topic", 0));
		// Editing one's own post adds no moderator extra.
		assertFalse(i.hasExtra("moderator"));
		// Item 5 on the opening post edits the topic rather than a reply.
		assertEquals("editTopic", pick(d, 0, 5).getStringExtra("method"));

		pick(d, 1, 6);
		yes("התגובה נמחקה!");
		// The site is polled until the reply is gone, leaving only the opening post.
		waitFor("reply deleted", () -> site(id[0], 1).size() == 1);
		pick(d, 0, 6);
		yes("האשכול נמחק!");
		// Deleting the opening post deletes the whole topic, so page 1 comes back empty.
		waitFor("topic deleted", () -> site(id[0], 1).isEmpty());

		// Others' posts: no edit or delete; blocking the user rebuilds the page without them.
		d = open(new Intent().putExtra("topic", "3105").putExtra("forum", 771));
		shown(d);
		r = site("3105", 1);
		// Without edit and delete, sara's post shows five items.
		assertEquals(5, menu(d, indexOf(r, "sara")).getItems().length);
		pick(d, indexOf(r, "sara"), 3);
		yes("המשתמש sara נחסם!");
		final TopicDisplayer b = d;
		// Blocking rebuilds the page; the test waits until the new list is there.
		waitFor("page without sara", () -> list(b) != null);
		int n = 0;
		for (Reply x : r)
			n += x.userName.equals("sara") ? 0 : 1;
		assertEquals(n, list(d).getAdapter().getCount());
		for (int k = 0; k < n; k++)
			assertFalse(row(list(d), k).contains(">sara<"));
	}

	@Test
	public void moderatorEditsOthersPosts() throws Exception {
		logIn("moshe", "moshe123");
		// The moderator extra is what gives moshe edit and delete on others' posts.
		TopicDisplayer d = open(new Intent().putExtra("topic", "3105").putExtra("forum", 771).putExtra("moderator", true));
		shown(d);
		int s = indexOf(site("3105", 1), "sara");
		assertEquals(7, menu(d, s).getItems().length);
		Intent e = pick(d, s, 5);
		assertEquals("edit", e.getStringExtra("method"));
		// The edit intent carries moderator true.
		assertTrue(e.getBooleanExtra("moderator", false));
	}
}
