/*
 * Robolectric tests of ViewProfile, which shows a user's card, and HistoryDisplayer, which lists a
 * user's posts. Each screen is checked against the BholUtil parser run on the same page:
 * parseUsercard and getUsername for cards, parseHistory and getHistoryTitle for post lists. Pages
 * load in the background, so checks first wait for the WebView's data or the list.
 */
package adam.bhol;

import static adam.bhol.TestSupport.*;
import static adam.bhol.TopicTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.History;
import adam.bhol.paging.HistoryDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.util.BholUtil;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProfileHistoryTest {
	/**
	 * Card and post-list addresses, completed with a user id; the post list also takes a page
	 * number.
	 */
	static final String CARD = "https://www.bhol.co.il/forums/usercard.asp?uid=", POSTS = "https://www.bhol.co.il/forums/search_user.asp?userid=";

	static String card(final ViewProfile p) throws Exception {
		// Polls until the WebView has been given data, since the card is fetched off the main
		// thread.
		waitFor("card", () -> shadowOf(p.webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf(p.webView).getLastLoadDataWithBaseURL().data;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void profile() throws Exception {
		String page = BholUtil.getPage(CARD + "103", "");
		// Opened with both a user extra and the card address as data; the title uses the extra's
		// name.
		ViewProfile p = Robolectric.buildActivity(ViewProfile.class, new Intent().putExtra("user", "sara").setData(Uri.parse(CARD + "103"))).setup().get();
		assertTrue(card(p).contains(BholUtil.parseUsercard(page)));
		assertEquals("הפרופיל של sara", title(p));
		// From a link the name comes from the card.
		p = Robolectric.buildActivity(ViewProfile.class, new Intent(Intent.ACTION_VIEW, Uri.parse(CARD + "105"))).setup().get();
		// A card loaded from a link alone must still show the user's join date.
		assertTrue(card(p).contains("05/01/2021"));
		assertEquals("הפרופיל של רחל לוי", title(p));
	}

	@Test
	public void userPosts() throws Exception {
		List<History> exp = BholUtil.parseHistory(BholUtil.getPage(POSTS + "103&PageNumber=1", null));
		HistoryDisplayer h = Robolectric.buildActivity(HistoryDisplayer.class, new Intent().putExtra("user", "103").putExtra("username", "sara")).setup().get();
		ListView l = shown(h);
		assertEquals("ההודעות של sara", title(h));
		// One row per parsed post.
		assertEquals(exp.size(), l.getAdapter().getCount());
		for (int i = 0; i < exp.size(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			assertEquals(exp.get(i).topicName, text(v, R.id.history_title));
			// The second line is the forum name, " - ", then the username extra.
			assertEquals(exp.get(i).forumName + " - sara", text(v, R.id.history_author));
			assertEquals(exp.get(i).time, text(v, R.id.history_date));
		}
		// Clicking row 0 must open that post's topic on page 1.
		l.performItemClick(null, 0, 0);
		TopicDisplayer d = open(shadowOf(h).getNextStartedActivity());
		showsPage(d, exp.get(0).topicNumber, 1);
		shadowOf(d).clickMenuItem(R.id.go_to_forum);
		// go_to_forum starts a screen whose int forum extra is the row's forum number.
		assertEquals(exp.get(0).forumNumber, shadowOf(d).getNextStartedActivity().getIntExtra("forum", 0));
	}

	@Test
	public void cardAndPostsRules() throws Exception {
		String card = BholUtil.getPage(CARD + "105", "");
		assertEquals("רחל לוי", BholUtil.getUsername(card));
		String c = BholUtil.parseUsercard(card);
		// The parsed card starts at its table and keeps the avatar, join date and rank.
		assertTrue(c.startsWith("<table cellspacing") && c.contains("avatar_girl") && c.contains("05/01/2021") && c.contains("חבר"));

		String page = BholUtil.getPage(POSTS + "103&PageNumber=1", null);
		// The page's title gives the user name.
		assertEquals("sara", BholUtil.getHistoryTitle(page));
		History x = null;
		// Every entry must be authored by sara; the one in topic 3106 is kept for the checks
		// below.
		for (History e : BholUtil.parseHistory(page)) {
			assertEquals("sara", e.authorName);
			if (e.topicNumber.equals("3106"))
				x = e;
		}
		assertEquals(771, x.forumNumber);
		assertEquals("בחדרי חרדים", x.forumName);
		assertEquals("מתכון לחלה מתוקה", x.topicName);
		// Post times use day/month/four-digit year, then hours and minutes.
		assertTrue(x.time.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
	}
}
