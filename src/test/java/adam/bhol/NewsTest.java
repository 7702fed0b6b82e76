/*
 * Robolectric tests for the news feed, the FlashActivity and ArticleActivity screens that open its
 * items, and BholUtil.parseArticles. Expected values come from the same BholUtil calls the app
 * makes, on the same feed and pages, not from fixed text. For each screen, the html given to the
 * WebView must hold the page's slice from the article_content div up to the article_tags div, and
 * none of the page around it. Loading runs off the main thread, so each check first polls with
 * waitFor until the container's first child is the expected view.
 */
package adam.bhol;

import static adam.bhol.TestSupport.threadsEnded;
import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Flash;
import adam.bhol.paging.FlashDisplayer;
import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * RSS address parsed for the expected list; the list screen must show exactly one row per item
	 * parsed from it.
	 */
	private static final String FEED = "https://www.bhol.co.il/rss/news.xml";

	/** What the screen's WebView was given, once the page has come. */
	private static String shown(BholApplication screen) throws Exception {
		final ViewGroup c = (ViewGroup) screen.findViewById(R.id.bhol_container);
		// Until the page arrives the container holds something else, such as the WaitView spinner
		// checked in articleCutOfBothScreens, so the cast below is only safe after this poll.
		waitFor("the page", () -> c.getChildAt(0) instanceof WebView);
		// The Robolectric shadow records the arguments of the last loadDataWithBaseURL call; data
		// is the html string the screen built.
		return shadowOf((WebView) c.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	/** Checks that html holds the news page's article and nothing of the page around it. */
	private static void assertArticle(String link, String html) {
		String page = BholUtil.getPage(link, null, "UTF-8");
		// Cuts the same page from the opening article_content div up to, but not including, the
		// article_tags div; if either marker is missing, indexOf gives -1, substring throws, and
		// the test fails.
		assertTrue(html.contains(page.substring(page.indexOf("<div id=\"article_content\">"), page.indexOf("<div id=\"article_tags\""))));
		// Besides holding the article, the html must carry no tags block, no h1 heading and no
		// title tag from the page around it.
		assertFalse(html.contains("article_tags") || html.contains("<h1") || html.contains("<title"));
	}

	/** Checks the title a screen shows, and that Share's text begins with it and the link. */
	private static void assertTitle(String title, String link, BholApplication screen) {
		assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
		// Selecting Share starts an activity rather than sending directly, so the send intent has
		// to be read out of the started intent.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The started intent carries the real send intent under EXTRA_INTENT; its text must begin
		// with the title, a blank line, the link and another blank line.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n\n" + link + "\n\n"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listReadShareAndCopyNews() throws Exception {
		// setup() runs the activity through create, start and resume before BookmarksTest.navigate
		// moves it to the news list.
		FlashDisplayer news = BookmarksTest.navigate(Robolectric.buildActivity(BHOLActivity.class).setup().get(), 4);
		final ViewGroup c = (ViewGroup) news.findViewById(R.id.bhol_container);
		waitFor("the news", () -> c.getChildAt(0) instanceof ListView);
		ListView list = (ListView) c.getChildAt(0);
		List<Flash> feed = BholUtil.parseArticles(FEED);
		assertEquals(feed.size(), list.getCount());
		Flash item = feed.get(0);
		View row = list.getAdapter().getView(0, null, list);
		// The four fields are joined on both sides, so one assertion checks type, title, author
		// and date of row 0 in that order.
		assertEquals(item.type + item.title + item.author + item.date,
				text(row, R.id.article_type) + text(row, R.id.article_title) + text(row, R.id.article_author) + text(row, R.id.article_date));

		// Row 0 is expected to open FlashActivity, while the loop below looks for a /news/article/
		// link and expects ArticleActivity, so the screen opened follows the link's path.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(news).getNextStartedActivity();
		assertEquals(FlashActivity.class.getName(), open.getComponent().getClassName());
		// Builds the screen from the very intent the list started, so it reads the extras the list
		// put in.
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, open).setup().get();
		assertArticle(item.link, shown(flash));
		assertTitle(item.title, item.link, flash);
		// Copy link must put item.link as the first item of the primary clip and confirm with a
		// toast.
		flash.onOptionsItemSelected(new RoboMenuItem(R.id.copy_link));
		ClipboardManager clip = (ClipboardManager) flash.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(item.link, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("הקישור למבזק הועתק!", ShadowToast.getTextOfLatestToast());

		int a = 0;
		while (!feed.get(a).link.contains("/news/article/"))
			a++;
		// Position a is passed both as the position and as the row id.
		list.performItemClick(list.getAdapter().getView(a, null, list), a, a);
		open = shadowOf(news).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		assertArticle(feed.get(a).link, shown(article));
		assertTitle(feed.get(a).title, feed.get(a).link, article);
	}

	@Test
	public void parseArticlesFormatsReadableDatesAndKeepsTheRest() throws Exception {
		File file = File.createTempFile("feed", ".xml");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel>");
		// Three pubDate forms: an RFC 822 date, a word that is not a date, and another date
		// layout; only the first is reformatted, so "Sun, 05 Mar 2023 14:07:09 IST" becomes
		// "05/03/23 14:07" and the other two are kept as written.
		for (String date : new String[] { "Sun, 05 Mar 2023 14:07:09 IST", "אתמול", "2023-03-05 14:07" })
			xml.append("<item><category>c</category><link>l</link><title>t</title><author>a</author><pubDate>").append(date).append("</pubDate></item>");
		// Written as UTF-8 to match the encoding the XML declaration names, so the Hebrew date
		// survives the parse.
		Files.write(file.toPath(), xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
		// parseArticles takes an address, so the temp file is passed as a file: URI.
		List<Flash> feed = BholUtil.parseArticles(file.toURI().toString());
		// Deleted before the assertions, so the file is removed even when one of them fails.
		file.delete();
		assertEquals(3, feed.size());
		Flash f = feed.get(0);
		// category maps to type and pubDate to date; link, title and author are copied as they
		// are.
		assertEquals("c l t a 05/03/23 14:07", f.type + " " + f.link + " " + f.title + " " + f.author + " " + f.date);
		assertEquals("אתמול", feed.get(1).date);
		assertEquals("2023-03-05 14:07", feed.get(2).date);
		// An address that serves no feed must give an empty list rather than throw.
		assertTrue(BholUtil.parseArticles("https://www.bhol.co.il/rss/none.xml").isEmpty());
	}

	@Test
	public void articleCutOfBothScreens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Flash[] items = new Flash[2];
		for (Flash item : BholUtil.parseArticles(FEED))
			items[item.link.contains("/news/flash/") ? 0 : 1] = item;
		// Both screens are opened as from an outside link: ACTION_VIEW with the item's address as
		// data and no extras.
		BholApplication[] linked = { Robolectric.buildActivity(FlashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(items[0].link))).setup().get(),
				Robolectric.buildActivity(ArticleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(items[1].link))).setup().get() };
		for (int i = 0; i < 2; i++) {
			assertArticle(items[i].link, shown(linked[i]));
			assertTitle(items[i].title, items[i].link, linked[i]);
		}
		// Opened with link and title extras instead of data; the title shown must be the one
		// passed in.
		ArticleActivity given = Robolectric.buildActivity(ArticleActivity.class,
				new Intent(app, ArticleActivity.class).putExtra("link", items[1].link).putExtra("title", items[1].title)).setup().get();
		assertArticle(items[1].link, shown(given));
		assertEquals(items[1].title, ((TextView) given.findViewById(R.id.title)).getText().toString());

		// A forum page has none of the article markers; ArticleActivity must then show a not-found
		// toast and leave its container empty.
		ArticleActivity none = Robolectric.buildActivity(ArticleActivity.class,
				new Intent(app, ArticleActivity.class).putExtra("link", "https://www.bhol.co.il/forums/listforums.asp")).setup().get();
		// The toast comes from the background load, so it is polled for rather than read at once.
		waitFor("not found", () -> "הכתבה לא נמצאה".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ViewGroup) none.findViewById(R.id.bhol_container)).getChildCount());

		// Without the markers the flash screen keeps its spinner, and its worker ends without
		// an uncaught exception, which would close the app.
		List<Throwable> crashes = new ArrayList<Throwable>();
		// The previous handler is kept and restored in the finally block, so tests run later keep
		// the usual crash handling.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects any exception a thread fails to catch instead of letting it end the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			FlashActivity bare = Robolectric.buildActivity(FlashActivity.class,
					new Intent(app, FlashActivity.class).putExtra("link", "https://www.bhol.co.il/forums/listforums.asp")).setup().get();
			// Waits through TestSupport until the worker has finished, so a crash would already be
			// in crashes when it is checked below.
			threadsEnded("the flash worker", FlashActivity.class);
			// With nothing cut out, the spinner stays as the container's first child.
			assertTrue(((ViewGroup) bare.findViewById(R.id.bhol_container)).getChildAt(0) instanceof WaitView);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), crashes);
	}
}
