/*
 * Drives the bookmark feature through Robolectric screens and also tests the bookmark content
 * provider directly. The UI test adds bookmarks from a forum row's context menu and from a topic's
 * options menu. It then opens the bookmarks screen, reopens each bookmark, deletes one and
 * recreates the screen. The helpers list, contextMenu and addBookmark idle the main looper so
 * dialogs and fragments exist before the next step reads them. The provider test runs one insert,
 * query, update and delete sequence over both tables, so both URIs must behave alike.
 */
package adam.bhol;

import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.provider.BookmarkProvider;
import adam.bhol.util.BholUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/** The list of the shown fragment of the given class once it has its rows. */
	static ListView list(final FragmentActivity a, final Class<?> type) throws Exception {
		// A one-element array lets the lambda given to waitFor hand back the fragment, since a
		// lambda can only capture effectively final locals.
		final ListFragment[] f = new ListFragment[1];
		// A fragment counts only when it is visible to the user and already has an adapter, which
		// skips a pager's off-screen pages and fragments still loading; if several match, the last
		// in the manager's list wins.
		waitFor("list of " + type.getSimpleName(), () -> {
			for (Fragment x : a.getSupportFragmentManager().getFragments())
				if (type.isInstance(x) && x.getUserVisibleHint() && ((ListFragment) x).getListAdapter() != null)
					f[0] = (ListFragment) x;
			return f[0] != null;
		});
		return f[0].getListView();
	}

	/** Long-presses row pos and picks the context menu item with the given text. */
	static void contextMenu(ListView list, int pos, String item) {
		// Scrolling to the row first makes it a child view, and getChildAt needs the index
		// relative to the first visible row: row 12 with row 10 first visible is child 2.
		list.setSelection(pos);
		// Idling lets the list lay out after setSelection before its children are read.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int i = 0;
		// Matches the menu entry by its text, so callers must pass a text that the menu shows.
		while (!item.equals(menu.getItemAtPosition(i).toString()))
			i++;
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		// Idles again so whatever the chosen entry opens, such as a dialog, is in place before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The cast to T is unchecked: the class comes from the started intent at run time, so the
	 * caller's expected type must match it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T navigate(BholApplication from, int position) throws Exception {
		// Selects the navigation entry at that position, takes the intent it started and builds
		// that activity from the same intent so the extras reach it.
		from.onNavigationItemSelected(position, 0);
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	/**
	 * A null name leaves the dialog's own text in the name field, which the later check shows is
	 * the topic title, while an empty string clears it.
	 */
	private static void addBookmark(int radio, String name) {
		// Idles so the dialog opened by the previous menu action exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null)
			((EditText) d.findViewById(R.id.bookmark_name)).setText(name);
		((RadioButton) d.findViewById(radio)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addListOpenAndDeleteBookmarks() throws Exception {
		String add = RuntimeEnvironment.getApplication().getString(R.string.add_bookmark);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ForumDisplayer.class).putExtra("forum", 771)
				.putExtra("title", "בחדרי חרדים").putExtra("page", 1).putExtra("sticky", false).putExtra("moderator", false);
		ForumDisplayer forum = Robolectric.buildActivity(ForumDisplayer.class, i).setup().get();
		// Scans the loaded rows for topic 3105, so that topic must be on the forum's first page.
		ListView topics = list(forum, adam.bhol.fragments.ForumFragment.class);
		int pos = 0;
		while (!"3105".equals(((Topic) topics.getItemAtPosition(pos)).topic))
			pos++;
		contextMenu(topics, pos, add);
		// An empty name is refused with a toast, so the same row's menu is opened again to add the
		// bookmark under its default name.
		addBookmark(R.id.last_page, "");
		assertEquals(forum.getString(R.string.empty_bookmark_name), ShadowToast.getTextOfLatestToast());
		contextMenu(topics, pos, add);
		addBookmark(R.id.last_page, null);

		// Opens page 2 of the topic; the two bookmarks added from its options menu store the
		// current page and the first page.
		TopicDisplayer topic = Robolectric.buildActivity(TopicDisplayer.class,
				new Intent(forum, TopicDisplayer.class).putExtra("topic", "3105").putExtra("page", 2)).setup().get();
		list(topic, adam.bhol.fragments.TopicFragment.class);
		topic.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
		addBookmark(R.id.current_page, "עמוד שני");
		topic.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
		addBookmark(R.id.first_page, "עמוד ראשון");

		// Navigation entry 3 is expected to start the bookmarks screen; the cast fails if another
		// activity starts.
		BookmarksActivity bookmarks = navigate(topic, 3);
		ListView rows = list(bookmarks, adam.bhol.fragments.BookmarksFragments.class);
		assertEquals(3, rows.getCount());
		// The topic's page count as the site reports it, which the last-page bookmark must open
		// at.
		int last = BholUtil.getNumPages(BholUtil.getPage("https://www.bhol.co.il/forums/topic.asp?topic_id=3105&whichpage=1", null));
		String[] names = { ((Topic) topics.getItemAtPosition(pos)).title, "עמוד שני", "עמוד ראשון" };
		// The last-page bookmark stores 50000 instead of a real page, and opening it lands on the
		// true last page; the other two store their page. For row r, stored[r] is checked on the
		// intent and pages[r] on the opened screen.
		int[] stored = { 50000, 2, 1 }, pages = { last, 2, 1 };
		for (int r = 0; r < 3; r++) {
			assertEquals(names[r], ((TextView) rows.getAdapter().getView(r, null, rows)).getText().toString());
			rows.performItemClick(null, r, rows.getAdapter().getItemId(r));
			Intent open = shadowOf(bookmarks).getNextStartedActivity();
			assertEquals("3105", open.getStringExtra("topic"));
			assertEquals(stored[r], open.getIntExtra("page", 0));
			final TopicDisplayer shown = Robolectric.buildActivity(TopicDisplayer.class, open).setup().get();
			final int page = pages[r];
			waitFor("page " + page, () -> shown.getPage() == page);
			list(shown, adam.bhol.fragments.TopicFragment.class);
			// The pager is zero-based, so page 2 is item 1, while the label shows the page number
			// itself.
			assertEquals(page - 1, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
			assertEquals("עמוד " + page, ((TextView) shown.findViewById(R.id.page)).getText().toString());
		}

		// Deleting row 0 removes the last-page bookmark, so the page-two bookmark moves up to row
		// 0.
		contextMenu(rows, 0, bookmarks.getString(R.string.delete_message));
		assertEquals(2, rows.getCount());
		assertEquals("עמוד שני", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

		// Turned, the screen keeps one list.
		BookmarksActivity turned = Robolectric.buildActivity(BookmarksActivity.class).setup().recreate().get();
		// recreate() rebuilds the activity as a configuration change does; one child in the
		// container shows no second fragment was added beside the restored one.
		assertEquals(2, list(turned, adam.bhol.fragments.BookmarksFragments.class).getCount());
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.bhol_container)).getChildCount());
	}

	@Test
	public void providerUrisOfBothTables() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues b = new ContentValues();
		b.put("title", "t");
		b.put("topic", 5);
		b.put("page", 2);
		ContentValues u = new ContentValues();
		for (String k : new String[] { "num", "type", "reply", "topic", "message" })
			u.put(k, 7);
		u.put("name", "n");
		// Each entry holds the list URI, the values to insert and an integer column used in the
		// update and delete filters.
		for (Object[] t : new Object[][] { { BookmarkProvider.CONTENT_URI, b, "page" }, { BookmarkProvider.BLOCKED_CONTENT_URI, u, "num" } }) {
			Uri list = (Uri) t[0];
			String col = (String) t[2];
			Uri one = cr.insert(list, (ContentValues) t[1]);
			Uri two = cr.insert(list, (ContentValues) t[1]);
			// An insert returns the list URI with the new row id appended, so stripping the
			// trailing digits must give the list URI back.
			assertEquals(list, Uri.parse(one.toString().replaceAll("/\\d+$", "")));
			// Inserting on a single-row URI is refused with null.
			assertNull(cr.insert(one, (ContentValues) t[1]));
			assertEquals(2, count(cr.query(list, null, null, null, null)));
			Cursor c = cr.query(two, null, null, null, null);
			c.moveToFirst();
			assertEquals(1, c.getCount());
			// A row URI's query returns just that row, matched by its _id.
			assertEquals(Long.parseLong(two.getLastPathSegment()), c.getLong(c.getColumnIndex("_id")));
			c.close();

			ContentValues nine = new ContentValues();
			nine.put(col, 9);
			// Row updates still apply the selection: the value 7 fails col>8, changing nothing,
			// then passes col<8, so that row becomes 9. The list-wide update then changes only the
			// other row, still at 7.
			assertEquals(0, cr.update(one, nine, col + ">?", new String[] { "8" }));
			assertEquals(1, cr.update(one, nine, col + "<?", new String[] { "8" }));
			assertEquals(1, cr.update(list, nine, col + "<?", new String[] { "8" }));
			assertEquals(1, cr.delete(one, null, null));
			// The second delete finds nothing, since the first removed the row.
			assertEquals(0, cr.delete(one, null, null));
			assertEquals(9, value(cr.query(two, null, null, null, null), col));
			// Only the second row remains, now 9, so the filtered delete removes it and the table
			// ends empty.
			assertEquals(1, cr.delete(list, col + "=?", new String[] { "9" }));
			assertEquals(0, count(cr.query(list, null, null, null, null)));

			// A path under the list URI that is not a row id matches nothing: query, insert and
			// getType give null, and update and delete count zero.
			Uri unknown = Uri.withAppendedPath(list, "x");
			assertNull(cr.query(unknown, null, null, null, null));
			assertNull(cr.insert(unknown, (ContentValues) t[1]));
			assertEquals(0, cr.update(unknown, nine, null, null));
			assertEquals(0, cr.delete(unknown, null, null));
			assertNull(cr.getType(unknown));
		}
	}

	/**
	 * Reads the count and closes the cursor so no cursor stays open between checks.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads the first row's integer in the named column and closes the cursor; the query must
	 * return at least one row.
	 */
	private static int value(Cursor c, String col) {
		c.moveToFirst();
		int v = c.getInt(c.getColumnIndex(col));
		c.close();
		return v;
	}
}
