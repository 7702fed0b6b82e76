/*
 * Checks the rules behind the forum pages. BholUtil.parseForum is run with and without sticky
 * topics, along with page counts and join-request parsing. Topic's date normalisation and its
 * colour taken from author markup are checked too. The forum screen's new marks and hiding of
 * blocked users, blocked topics and filtered titles are tested last. ForumJobsTest's helpers open
 * the screens and fetch site pages.
 */
package adam.bhol;

import static adam.bhol.ForumJobsTest.*;
import static org.junit.Assert.*;

import adam.bhol.fragments.ForumFragment;
import adam.bhol.model.ForumRequest;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.util.BholUtil;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the forum pages: parsing the site's forum page, Topic's dates and colours, new marks and hiding. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

	@Test
	public void parseForumPagesAndJoinRequest() {
		String html = BholUtil.getPage(SITE + "forum.asp?forum_id=771&page=1", "");
		// Parsing one page both ways: true keeps the sticky topics, first in order, and false
		// drops just those, so the sizes differ by their count.
		List<Topic> all = BholUtil.parseForum(html, true), plain = BholUtil.parseForum(html, false);
		assertTrue(all.get(0).sticky);
		int sticky = 0;
		for (Topic t : all) sticky += t.sticky ? 1 : 0;
		assertTrue(sticky > 0);
		assertEquals(all.size() - sticky, plain.size());
		for (Topic t : plain) assertFalse(t.sticky);
		Topic locked = find(plain, "3103"), image = find(plain, "3104"), plainOne = find(plain, "3107");
		// One joined string compares author, ids, title, replies and flags together, so a mismatch
		// shows every field at once.
		assertEquals("יוסי כהן|102|david|104|הדיון הזה ננעל|1|true|false",
				locked.author + "|" + locked.authorID + "|" + locked.last + "|" + locked.lastID + "|" + locked.title + "|" + locked.replies + "|" + locked.locked + "|" + locked.image);
		assertTrue(image.image && !image.locked && !plainOne.image && !plainOne.locked);

		// Forum 771 has two pages; forum 3500's page and an empty string each give one.
		assertEquals(2, BholUtil.getNumPages(html));
		assertEquals(1, BholUtil.getNumPages(BholUtil.getPage(SITE + "forum.asp?forum_id=3500&page=1", "")));
		assertEquals(1, BholUtil.getNumPages(""));
		// A closed forum's page yields the request with id, moderator id and name, and an open
		// forum's page yields null.
		ForumRequest r = BholUtil.findRequest(BholUtil.getPage(SITE + "forum.asp?forum_id=4200&page=1", ""));
		assertEquals("4200|101|פורום מנהלים", r.id + "|" + r.moderator + "|" + r.name);
		assertNull(BholUtil.findRequest(html));
	}

	static Topic topic(String date, String author, String last) {
		// Only the date and the author and last-poster markup vary between calls; the other fields
		// are fixed.
		return new Topic("1", "2", "3", "1", "4", date, author, "5", last, "6", "t", false, false, false);
	}

	@Test
	public void topicDatesAndColours() {
		// A short date 5/3/24 9:05 is read as day/month/year and padded to 2024/03/05 09:05, so
		// string comparison orders dates; 28/12/2023 keeps its four-digit year. Colours come from
		// a font color or a style attribute, red mapping to darkred, and markup without a colour
		// gives 0.
		Topic a = topic("5/3/24 9:05", "<font color=\"blue\">x</font>", "<span style=\"color: red\">y</span>");
		assertEquals("2024/03/05 09:05", a.comparableDate);
		assertEquals("x|y", a.author + "|" + a.last);
		assertEquals(R.color.blue, a.authorColor);
		assertEquals(R.color.darkred, a.lastColor);
		Topic b = topic("28/12/2023 23:59", "<b>z</b>", "<font color='green'>w</font>");
		assertTrue(b.comparableDate.compareTo(a.comparableDate) < 0);
		assertEquals(0, b.authorColor);
		assertEquals(R.color.green, b.lastColor);
		// A date that is not numeric leaves comparableDate null.
		assertNull(topic("אתמול", "n", "n").comparableDate);
	}

	@Test
	public void newMarksAndHiddenTopics() throws Exception {
		// 17053 drops topics about the virus; it is not in the forums list, so nothing is new and nothing stored.
		List<Topic> site = site("forum.asp?forum_id=17053&page=1", false);
		List<String> kept = new ArrayList<String>(), shown = new ArrayList<String>();
		// Each entry joins the id with its new flag, so order, filtering and marks are compared at
		// once.
		for (Topic t : site) if (!t.title.contains("קורונה")) kept.add(t.topic + false);
		assertTrue(kept.size() < site.size());
		for (Topic t : shown(page(open(forum(17053, "אקטואליה", false, false)), 1))) shown.add(t.topic + t.isNew);
		assertEquals(kept, shown);
		ForumsDAO db = new ForumsDAO(BHOLApplication.instance);
		db.open();
		assertNull(db.getLastVisited(17053));

		site = site("forum.asp?forum_id=771&page=1", true);
		// Storing the middle topic's date as last visit makes only later topics new; author 104
		// and topic 3106 are then blocked so they must not show. Opening the forum moves the
		// stored date to the newest shown topic.
		String seen = site.get(site.size() / 2).comparableDate, newest = seen;
		db.setLastVisited(771, seen);
		BHOLApplication.instance.blockUser("david", "104");
		BHOLApplication.instance.blockTopic("מתכון", "3106");
		ForumDisplayer a = open(forum(771, "בחדרי חרדים", true, false));
		ForumFragment f = page(a, 1);
		kept.clear();
		shown.clear();
		for (Topic t : site)
			if (!t.authorID.equals("104") && !t.topic.equals("3106")) {
				kept.add(t.topic + (t.comparableDate.compareTo(seen) > 0));
				if (t.comparableDate.compareTo(newest) > 0) newest = t.comparableDate;
			}
		for (Topic t : shown(f)) shown.add(t.topic + t.isNew);
		assertEquals(kept, shown);
		assertEquals(newest, db.getLastVisited(771));
		db.close();
		View row = f.getListAdapter().getView(0, null, f.getListView());
		// The first row's title is expected in dark red and its author in blue.
		assertEquals(a.getResources().getColor(R.color.darkred), ((TextView) row.findViewById(R.id.topic_name)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.blue), ((TextView) row.findViewById(R.id.topic_author)).getCurrentTextColor());
	}

	@Test
	public void laterPagesWaitForTheFirstPageDiscount() throws Exception {
		final ForumDisplayer a = open(forum(771, "בחדרי חרדים", false, false).putExtra("page", 2));
		final List<String> expected = ids(site("forum.asp?forum_id=771&page=2", false));
		// Opening straight at page 2 must end with the site's page 2 topics; the wait passes once
		// that fragment's ids match, whatever it showed first.
		TestSupport.waitFor("page 2 after the discount", () -> {
			for (Fragment x : a.getSupportFragmentManager().getFragments())
				if (x instanceof ForumFragment && x.getArguments().getInt("page") == 2 && ids(shown((ForumFragment) x)).equals(expected))
					return true;
			return false;
		});
	}
}
