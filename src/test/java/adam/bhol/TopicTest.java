/*
 * Tests the topic screen under Robolectric against the forum site. Each check fetches the same
 * site page directly through BholUtil, parses it, and compares that with what TopicDisplayer
 * shows. The helpers work as a chain: list finds the loaded list of the current page, shown waits
 * for it, row reads one row's HTML, and showsPage combines these with the site's replies.
 * readTopicFromForum walks from the forum list to the topic's last page and its menu actions.
 * topicLinkLastPageAndClamp covers links and out-of-range pages, and topicPageRules checks
 * BholUtil's topic parsers on their own.
 */
package adam.bhol;

import static adam.bhol.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Reply;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.PageDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.provider.BookmarkProvider;
import adam.bhol.util.BholUtil;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopicTest {
	static final String TOPIC = "https://www.bhol.co.il/forums/topic.asp?topic_id=";

	/** The list of the page the pager shows, once loaded. */
	static ListView list(PageDisplayer a) {
		// The pager can hold fragments for several pages, so the one whose "page" argument matches
		// the shown page is picked. A fragment counts only once its adapter is set, which means
		// its replies have loaded.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("page") == a.getPage() && ((ListFragment) f).getListAdapter() != null)
				return ((ListFragment) f).getListView();
		return null;
	}

	static ListView shown(final PageDisplayer a) throws Exception {
		waitFor("page " + a.getPage(), () -> list(a) != null);
		return list(a);
	}

	/** What row i's WebView loaded. */
	static String row(ListView l, int i) {
		// getView with a null convertView builds a new row, and the shadow records the HTML that
		// row passed to loadDataWithBaseURL.
		return shadowOf((WebView) l.getAdapter().getView(i, null, l)).getLastLoadDataWithBaseURL().data;
	}

	static List<Reply> site(String topic, int page) {
		// The expected page is fetched with the cookie BholUtil holds, so the test reads the site
		// as the app's logged-in session does.
		return BholUtil.parseTopic(BholUtil.getPage(TOPIC + topic + "&whichpage=" + page, BholUtil.getCookie()));
	}

	/** The rows show the site's replies of that page, and only those. */
	static void showsPage(TopicDisplayer d, String topic, int page) throws Exception {
		ListView l = shown(d);
		List<Reply> exp = site(topic, page);
		assertEquals(page, d.getPage());
		// The page label must read the Hebrew word before the number, then a space, then the page
		// number.
		assertEquals("עמוד " + page, ((TextView) d.findViewById(R.id.page)).getText().toString());
		assertEquals(exp.size(), l.getAdapter().getCount());
		for (int i = 0; i < exp.size(); i++) {
			Reply r = exp.get(i);
			// Each of the four fields must appear somewhere in row i's HTML; their order inside
			// the row is not checked.
			for (String s : new String[] { r.userName, r.sent, r.subject, r.reply })
				assertTrue(row(l, i).contains(s));
		}
	}

	static int pages(String topic) {
		// The page count is read from page 1 fetched without a cookie.
		return BholUtil.getNumPages(BholUtil.getPage(TOPIC + topic + "&whichpage=1", null));
	}

	static String title(BholApplication a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void readTopicFromForum() throws Exception {
		ForumDisplayer f = Robolectric.buildActivity(ForumDisplayer.class,
				new Intent().putExtra("forum", 771).putExtra("page", 1).putExtra("sticky", true)).setup().get();
		ListView fl = shown(f);
		int i = 0;
		// Scans the forum rows for topic id "3105"; if that topic is absent, getItem runs past the
		// end and the test fails there.
		while (!((Topic) fl.getAdapter().getItem(i)).topic.equals("3105"))
			i++;
		// A null view is passed, so the position i (also given as the row id) is all the click
		// handler gets.
		fl.performItemClick(null, i, i);
		TopicDisplayer d = Robolectric.buildActivity(TopicDisplayer.class, shadowOf(f).getNextStartedActivity()).setup().get();
		showsPage(d, "3105", 1);
		assertEquals(((Topic) fl.getAdapter().getItem(i)).title, title(d));
		int n = pages("3105");
		// Clicks next n-1 times without waiting in between; showsPage then waits until page n is
		// loaded. For n = 3, the screen goes from page 1 to page 3 in two clicks.
		for (int p = 1; p < n; p++)
			shadowOf(d).clickMenuItem(R.id.next_page);
		showsPage(d, "3105", n);
		// On the last page, next shows the no_more_pages toast instead of moving.
		shadowOf(d).clickMenuItem(R.id.next_page);
		assertEquals(d.getString(R.string.no_more_pages), ShadowToast.getTextOfLatestToast());

		String link = TOPIC + "3105&whichpage=" + n;
		shadowOf(d).clickMenuItem(R.id.copy_link);
		assertEquals(link, ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		shadowOf(d).clickMenuItem(R.id.share);
		// Share starts a chooser, and the real share intent is carried in its EXTRA_INTENT. Its
		// text starts with the title, a blank line, then the link to the current page.
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(title(d) + "\n\n" + link));
		shadowOf(d).clickMenuItem(R.id.go_to_forum);
		assertEquals(771, shadowOf(d).getNextStartedActivity().getIntExtra("forum", 0));
		shadowOf(d).clickMenuItem(R.id.add_bookmark);
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Button -1 is DialogInterface.BUTTON_POSITIVE, which confirms the bookmark.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor("bookmark", () -> {
			Cursor c = d.getContentResolver().query(BookmarkProvider.CONTENT_URI, null, null, null, null);
			// Only the first bookmark row is checked: it must hold the topic, the page the screen
			// was on (n), and the shown title.
			return c.moveToFirst() && c.getString(c.getColumnIndex("topic")).equals("3105") && c.getInt(c.getColumnIndex("page")) == n
					&& c.getString(c.getColumnIndex("title")).equals(title(d));
		});

		assertTrue(row(list(d), 0).contains("<font size='3'>"));
		// With the default setting, rows use font size 3. Changing the fontSize preference to "5"
		// makes the screen redraw, and during the redraw list(d) can be null for a while, so the
		// wait checks for that first.
		prefs().edit().putString("fontSize", "5").commit();
		waitFor("bigger font", () -> list(d) != null && row(list(d), 0).contains("<font size='5'>"));
	}

	static TopicDisplayer open(Intent i) {
		return Robolectric.buildActivity(TopicDisplayer.class, i).setup().get();
	}

	@Test
	public void topicLinkLastPageAndClamp() throws Exception {
		// A link without the forum: the forum is read from the page; a page past the count shows the last.
		int n = pages("3105");
		// Asking for page n+4 must show page n, the last page that exists.
		TopicDisplayer d = open(new Intent(Intent.ACTION_VIEW, Uri.parse(TOPIC + "3105&whichpage=" + (n + 4))));
		showsPage(d, "3105", n);
		shadowOf(d).clickMenuItem(R.id.go_to_forum);
		assertEquals(771, shadowOf(d).getNextStartedActivity().getIntExtra("forum", 0));
		// A bookmark to the last page asks for page 50000.
		showsPage(open(new Intent().putExtra("topic", "5101").putExtra("page", 50000)), "5101", 1);
		showsPage(open(new Intent().putExtra("topic", "3105").putExtra("page", 50000)), "3105", n);

		// Replacing topic_id with whichpage leaves the link with no topic id. The screen then
		// finishes and shows the bad_topic_url toast.
		TopicDisplayer bad = open(new Intent(Intent.ACTION_VIEW, Uri.parse(TOPIC.replace("topic_id", "whichpage") + "2")));
		assertTrue(bad.isFinishing());
		assertEquals(bad.getString(R.string.bad_topic_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicPageRules() throws Exception {
		String p2 = BholUtil.getPage(TOPIC + "3105&whichpage=2", null);
		List<Reply> r = site("3105", 1);
		// A full page holds 10 replies. replyOrder counts from 0 across the whole topic, so page 2
		// starts at "10".
		assertEquals(10, r.size());
		Reply a = r.get(0), b = r.get(1);
		assertArrayEquals(new String[] { "0", "102", "יוסי כהן", "שאלה לגבי זמני תפילה בקיץ", "מישהו יודע מאיזו שעה אפשר להתפלל מנחה גדולה בקיץ?" },
				new String[] { a.replyOrder, a.userID, a.userName, a.subject, a.reply });
		assertArrayEquals(new String[] { "1", "103", "sara", "תגובה 1" }, new String[] { b.replyOrder, b.userID, b.userName, b.subject });
		// The sex field holds an image path, and a female poster's contains girl.gif. The sent
		// field has the form dd/MM/yyyy HH:mm.
		assertTrue(b.sex.contains("girl.gif") && !a.sex.contains("girl.gif") && a.sent.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		assertNotEquals(a.replyID, b.replyID);
		assertEquals("10", BholUtil.parseTopic(p2).get(0).replyOrder);
		// Topic 3106's second reply has no subject, and the parser gives an empty string for it.
		assertEquals("", site("3106", 1).get(1).subject);
		assertEquals("שאלה לגבי זמני תפילה בקיץ", BholUtil.getTopicTitle(p2));
		assertEquals(771, BholUtil.getForumNumber(p2));
		// A topic gone from the site: the app reads an empty page.
		assertTrue(BholUtil.parseTopic("").isEmpty());
		assertEquals("", BholUtil.getTopicTitle(""));
		// A page without a forum link makes getForumNumber throw instead of returning a default.
		assertThrows(RuntimeException.class, () -> BholUtil.getForumNumber(""));
	}
}
