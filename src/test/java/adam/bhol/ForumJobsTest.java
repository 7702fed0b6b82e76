/*
 * End-to-end tests of the forum screen. They cover opening a forum from the forums list and paging
 * through it, a closed forum with its join request, searching a forum, and the topic context menu.
 * Each test builds a ForumDisplayer from an intent made by forum() and waits with page() until
 * that page's fragment has loaded. It then compares the shown list with site(), which fetches and
 * parses the same page through BholUtil. Actions that open a dialog are followed by dialog(),
 * which idles first. The helpers are package-level so ForumRulesTest reuses them.
 */
package adam.bhol;

import static adam.bhol.TestSupport.logIn;
import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.fragments.ForumFragment;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.util.BholUtil;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.Window;
import android.widget.EditText;
import adam.bhol.model.ForumRequest;
import adam.bhol.provider.BookmarkProvider;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.fakes.RoboMenu;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7: a forum's pages, searching it and the topic context menu, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {
	/**
	 * Base URL that the paths of forum, search, topic, post and user pages are appended to.
	 */
	static final String SITE = "https://www.bhol.co.il/forums/";

	/**
	 * Builds the intent the forum screen starts from, on page 1; callers wanting another page
	 * override it with putExtra. sticky decides whether sticky topics are listed, and mod sets the
	 * moderator flag.
	 */
	static Intent forum(int id, String title, boolean sticky, boolean mod) {
		return new Intent(RuntimeEnvironment.getApplication(), ForumDisplayer.class).putExtra("forum", id)
				.putExtra("title", title).putExtra("page", 1).putExtra("sticky", sticky).putExtra("moderator", mod);
	}

	/** The loaded fragment of that page. */
	static ForumFragment page(final ForumDisplayer a, final int p) throws Exception {
		// One-element array so the lambda can hand back the found fragment.
		final ForumFragment[] f = new ForumFragment[1];
		// A fragment counts as loaded when its page argument matches and its progress view is
		// gone; the assignment inside the return stores it and yields true.
		waitFor("page " + p, () -> {
			for (Fragment x : a.getSupportFragmentManager().getFragments())
				if (x instanceof ForumFragment && x.getArguments().getInt("page") == p && x.getView() != null
						&& x.getView().findViewById(R.id.progress).getVisibility() == View.GONE)
					return (f[0] = (ForumFragment) x) != null;
			return false;
		});
		return f[0];
	}

	/**
	 * Topic ids in order, so lists from the screen and from the site compare with plain equals.
	 */
	static List<String> ids(List<Topic> l) {
		List<String> r = new ArrayList<String>();
		for (Topic t : l) r.add(t.topic);
		return r;
	}

	/**
	 * Collects the adapter's rows; with no adapter set yet the result is empty, so polling callers
	 * keep waiting.
	 */
	static List<Topic> shown(ForumFragment f) {
		List<Topic> r = new ArrayList<Topic>();
		for (int i = 0; f.getListAdapter() != null && i < f.getListAdapter().getCount(); i++) r.add((Topic) f.getListAdapter().getItem(i));
		return r;
	}

	/**
	 * Fetches a page with the current login cookie and parses it the same way the app does; sticky
	 * says whether sticky topics are kept.
	 */
	static List<Topic> site(String path, boolean sticky) {
		return BholUtil.parseForum(BholUtil.getPage(SITE + path, BholUtil.getCookie()), sticky);
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so a dialog opened by the previous click exists, then returns the newest one.
	 */
	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Presses the positive button and idles so its action runs before the next check.
	 */
	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void forumPagesFromTheForumsList() throws Exception {
		BHOLActivity home = Robolectric.buildActivity(BHOLActivity.class).setup().get();
		// The first forum in the home list is expected to be 771, which the site pages compared
		// below assume.
		shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(0);
		ForumDisplayer a = Robolectric.buildActivity(ForumDisplayer.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ForumFragment p1 = page(a, 1);
		List<Topic> topics = shown(p1), onSite = site("forum.asp?forum_id=771&page=1", false);
		assertEquals(ids(onSite), ids(topics));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		String html = BholUtil.getPage(SITE + "forum.asp?forum_id=771&page=1", "");
		// The pager holds one page per page the site reports.
		assertEquals(BholUtil.getNumPages(html), pager.getAdapter().getCount());
		assertEquals("בחדרי חרדים", text(a.getWindow().getDecorView(), R.id.title));
		// Starting empty, any date compares greater, so the loop ends with the latest
		// comparableDate shown. The database must then hold it as the last visit for 771.
		String newest = "";
		for (int i = 0; i < topics.size(); i++) {
			Topic t = topics.get(i);
			// On this first visit each shown topic is expected to be new.
			assertTrue(t.isNew);
			if (t.comparableDate.compareTo(newest) > 0) newest = t.comparableDate;
			View row = p1.getListAdapter().getView(i, null, p1.getListView());
			assertEquals(t.title, text(row, R.id.topic_name));
			// Reply and view counts are checked against the site's values, with the label the row
			// adds.
			assertEquals(onSite.get(i).replies + " תגובות", text(row, R.id.replies));
			assertEquals(onSite.get(i).views + " צפיות", text(row, R.id.views));
			assertEquals(t.author, text(row, R.id.topic_author));
			assertEquals(t.last, text(row, R.id.last_author));
			assertEquals(t.locked ? View.VISIBLE : View.GONE, row.findViewById(R.id.locked).getVisibility());
			assertEquals(t.image ? View.VISIBLE : View.GONE, row.findViewById(R.id.image).getVisibility());
		}
		ForumsDAO db = new ForumsDAO(a);
		db.open();
		assertEquals(newest, db.getLastVisited(771));
		db.close();
		// The user here is not a moderator, so the menu offers blocking the author but not
		// deleting the topic.
		AlertDialog m = menu(p1, topics.get(0));
		assertTrue(item(m, a.getString(R.string.block_user)) >= 0);
		assertEquals(-1, item(m, "מחק אשכול"));
		m.dismiss();

		shadowOf(a).clickMenuItem(R.id.refresh);
		// After a refresh the stored last visit is the newest date, so no topic is new any more.
		for (Topic t : shown(page(a, 1))) assertFalse(t.isNew);

		shadowOf(a).clickMenuItem(R.id.next_page);
		assertEquals(ids(site("forum.asp?forum_id=771&page=2", false)), ids(shown(page(a, 2))));
		assertEquals("עמוד 2", text(a.getWindow().getDecorView(), R.id.page));
		// The forum has two pages, so a second next shows the no-more-pages toast.
		shadowOf(a).clickMenuItem(R.id.next_page);
		assertEquals(a.getString(R.string.no_more_pages), ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.prev_page);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("עמוד 1", text(a.getWindow().getDecorView(), R.id.page));

		shadowOf(a).clickMenuItem(R.id.goto_page);
		AlertDialog d = dialog();
		// a typed number past the last page leaves the choice as it was
		android.widget.EditText typed = d.findViewById(R.id.pageText);
		typed.setText("9");
		typed.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_9));
		idle();
		assertEquals(0, ((android.widget.Spinner) d.findViewById(R.id.pageSpinner)).getSelectedItemPosition());
		((android.widget.Spinner) d.findViewById(R.id.pageSpinner)).setSelection(1);
		idle();
		ok(d);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(ids(site("forum.asp?forum_id=771&page=2", false)), ids(shown(page(a, 2))));
	}

	static ForumDisplayer open(Intent i) {
		return Robolectric.buildActivity(ForumDisplayer.class, i).setup().get();
	}

	static String title(ForumDisplayer a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Runs menu creation and preparation into a fresh RoboMenu, so the result is the join item's
	 * visibility as the activity's prepare step leaves it.
	 */
	static boolean joinShown(ForumDisplayer a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m.findItem(R.id.join_forum).isVisible();
	}

	@Test
	public void closedForumShowsItsMessageAndTheJoinRequest() throws Exception {
		logIn("sara", "sara123");
		// The intent has no title; the screen takes the forum's name from the join request parsed
		// from its page.
		ForumDisplayer a = open(forum(4200, null, false, false));
		assertTrue(shown(page(a, 1)).isEmpty());
		assertEquals("הפורום סגור לקריאה. אם ברצונך להצטרף לפורום שלח בקשה למנהל הפורום דרך התפריט.", ShadowToast.getTextOfLatestToast());
		ForumRequest r = BholUtil.findRequest(BholUtil.getPage(SITE + "forum.asp?forum_id=4200&page=1", ""));
		assertEquals(r.name, title(a));
		assertTrue(joinShown(a));
		// Join opens the post screen addressed to the forum's moderator, with a subject built from
		// the forum name that the user cannot edit.
		shadowOf(a).clickMenuItem(R.id.join_forum);
		Intent join = shadowOf(a).getNextStartedActivity();
		assertEquals(PostMessageActivity.class.getName(), join.getComponent().getClassName());
		assertEquals("4200", join.getStringExtra("forum_id"));
		assertEquals(r.moderator, join.getStringExtra("author"));
		TextView subject = (TextView) Robolectric.buildActivity(PostMessageActivity.class, join).setup().get().findViewById(R.id.subject);
		assertEquals("בקשת הצטרפות לפורום " + r.name, subject.getText().toString());
		assertFalse(subject.isEnabled());

		logIn("moshe", "moshe123");
		// The toast count taken before opening shows that, with the moderator flag set, the forum
		// gives no closed-forum toast.
		int toasts = ShadowToast.shownToastCount();
		a = open(forum(4200, null, false, true));
		page(a, 1);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(joinShown(a));
	}

	@Test
	public void searchAForum() throws Exception {
		ForumDisplayer a = open(forum(771, "בחדרי חרדים", false, false));
		page(a, 1);
		shadowOf(a).clickMenuItem(R.id.search);
		// Confirming an empty query starts no search.
		ok(dialog());
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(a).clickMenuItem(R.id.search);
		AlertDialog d = dialog();
		String q = "נושא לדוגמה";
		((EditText) shadowOf(d).getView()).setText(q);
		ok(d);
		ForumDisplayer s = open(shadowOf(a).getNextStartedActivity());
		// Search results come from their own page with the query URL-encoded; the page number is
		// appended for each page.
		String path = "forum_search.asp?forum_id=771&topic=" + BholUtil.urlEncode(q) + "&page=";
		assertEquals(ids(site(path + 1, false)), ids(shown(page(s, 1))));
		assertEquals("חיפוש: " + q, title(s));
		assertEquals(BholUtil.getNumPages(BholUtil.getPage(SITE + path + 1, "")), ((ViewPager) s.findViewById(R.id.pager)).getAdapter().getCount());
		shadowOf(s).clickMenuItem(R.id.next_page);
		assertEquals(ids(site(path + 2, false)), ids(shown(page(s, 2))));
	}

	/** Long-presses the topic's row: the context menu. */
	static AlertDialog menu(ForumFragment f, Topic t) {
		// Measures and lays out the list at a fixed 480 by 100000, so the rows get child views;
		// the topic's index among the shown rows then picks the child to long-press. The topic
		// must be in the list.
		ListView lv = f.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 100000);
		lv.showContextMenuForChild(lv.getChildAt(shown(f).indexOf(t)));
		return dialog();
	}

	/**
	 * Position of the entry with exactly that text, or -1 when there is none.
	 */
	static int item(AlertDialog d, String item) {
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i).toString().equals(item)) return i;
		return -1;
	}

	/**
	 * The entry must be in the menu.
	 */
	static void menu(ForumFragment f, Topic t, String item) {
		AlertDialog d = menu(f, t);
		shadowOf(d).clickOnItem(item(d, item));
		idle();
	}

	/**
	 * Matches by id or by title, so a topic posted here can be found by its unique subject; null
	 * when absent.
	 */
	static Topic find(List<Topic> l, String id) {
		for (Topic t : l) if (t.topic.equals(id) || t.title.equals(id)) return t;
		return null;
	}

	/**
	 * Takes the next started intent and checks it targets the given class.
	 */
	static Intent started(ForumDisplayer a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void topicContextMenu() throws Exception {
		logIn("moshe", "moshe123");
		// nanoTime gives a subject no earlier run used, so the topic found below is the one posted
		// here.
		String mine = "ctx" + System.nanoTime();
		// Posts a new topic to forum 771 with the session cookie, so the moderator has a topic of
		// its own to delete.
		HttpURLConnection c = (HttpURLConnection) new URL("https://forums.bhol.co.il/forums/post_process.asp").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", BholUtil.getCookie());
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(("method_type=topic&forum_id=771&Subject=" + mine + "&0=x").getBytes());
		assertEquals(200, c.getResponseCode());

		ForumDisplayer a = open(forum(771, "בחדרי חרדים", false, true));
		ForumFragment f = page(a, 1);
		Topic hot = find(shown(f), "3105"), own = find(shown(f), mine);
		menu(f, hot, a.getString(R.string.gotolastpage));
		Intent i = started(a, TopicDisplayer.class);
		assertEquals("3105", i.getStringExtra("topic"));
		// Go-to-last-page must pass the topic's page count as the site reports it.
		assertEquals(BholUtil.getNumPages(BholUtil.getPage(SITE + "topic.asp?topic_id=3105", "")), i.getIntExtra("page", 0));

		menu(f, hot, a.getString(R.string.add_bookmark));
		ok(dialog());
		Cursor b = a.getContentResolver().query(BookmarkProvider.CONTENT_URI, ForumsDAO.BOOKMARKS_ALL, null, null, null);
		assertTrue(b.moveToFirst());
		// The bookmark row holds title, topic and the topic's lastPage, in columns 1 to 3 of
		// BOOKMARKS_ALL.
		assertEquals(hot.title + "|3105|" + hot.lastPage, b.getString(1) + "|" + b.getString(2) + "|" + b.getString(3));
		b.close();

		menu(f, hot, a.getString(R.string.copy_topic_link));
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(SITE + "topic.asp?topic_id=3105", cm.getPrimaryClip().getItemAt(0).getText().toString());

		// Each pair is a display name and user id, first for the topic's author and then for its
		// last poster. The profile intent carries the name and that id's usercard URL, and the
		// fetched card names the same user.
		for (String[] who : new String[][] { { hot.author, hot.authorID }, { hot.last, hot.lastID } }) {
			menu(f, hot, "הפרופיל של " + who[0]);
			i = started(a, ViewProfile.class);
			assertEquals(who[0], i.getStringExtra("user"));
			assertEquals(SITE + "usercard.asp?uid=" + who[1], i.getDataString());
			assertEquals(who[0], BholUtil.getUsername(BholUtil.getPage(i.getDataString(), "")));
		}

		menu(f, own, "מחק אשכול");
		ok(dialog());
		// The delete goes to the site, so the test polls the site's page until the subject is
		// gone, then waits for the toast naming the title.
		waitFor("the topic deleted", () -> find(site("forum.asp?forum_id=771&page=1", false), mine) == null);
		waitFor("its toast", () -> ("האשכול " + own.title + " נמחק!").equals(ShadowToast.getTextOfLatestToast()));
		// deleting it again from the list, which still shows it: the site no longer has it
		menu(f, own, "מחק אשכול");
		ok(dialog());
		// The second attempt must end in the delete-failed toast.
		waitFor("the failure", () -> a.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast()));

		// Blocking topic 3105 and the author of 3107, then refreshing, hides that topic and every
		// topic by that author while others remain.
		Topic other = find(shown(f), "3107");
		menu(f, hot, a.getString(R.string.block_topic));
		ok(dialog());
		menu(f, other, a.getString(R.string.block_user));
		ok(dialog());
		shadowOf(a).clickMenuItem(R.id.refresh);
		List<Topic> after = shown(page(a, 1));
		assertNull(find(after, "3105"));
		assertFalse(after.isEmpty());
		for (Topic t : after) assertNotEquals(other.authorID, t.authorID);
	}
}
