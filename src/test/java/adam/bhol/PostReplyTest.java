/*
 * Robolectric tests of PostReply, the compose screen whose mode comes from the "method" extra
 * (topic, reply, quote, edit) together with topic, forum and other extras. A typical test logs in
 * through TestSupport.logIn, fills subject and message with post, presses send, waits for the
 * screen to finish with RESULT_OK, and then reads the forum back with BholUtil.parseForum and
 * parseTopic to see what the site stored. The toolbar tests check the bracket tags written into
 * the message field and the html that the preview tab renders from them through createHtmlMessage.
 */
package adam.bhol;

import static adam.bhol.TestSupport.*;
import static adam.bhol.util.BholUtil.createHtmlMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Reply;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.renderers.ColorPickerAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.Smileys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostReplyTest {

	/**
	 * Base address for the forum and topic pages that topicId and replies read back after a send.
	 */
	static final String SITE = "https://www.bhol.co.il/forums/";
	/** What the stand-in site adds under sara's posts sent with Sig=yes (stubs/seed.txt). */
	static final String SARA_SIGNATURE = "<br /><br /><i>בברכה, שרה</i>";

	/**
	 * Forum 3500 is the forum these tests write new topics into.
	 */
	@Test
	public void newTopicFromForumMenu() throws Exception {
		logIn("david", "david123");
		ForumDisplayer forum = Robolectric.buildActivity(ForumDisplayer.class, new Intent().putExtra("forum", 3500)).setup().get();
		forum.onOptionsItemSelected(new RoboMenuItem(R.id.post_message));
		// The menu item starts PostReply; next takes that intent, so the screen opens with the
		// extras the forum screen chose.
		PostReply p = post(next(forum), "", "");
		// Subject is checked before message: with both empty the toast names the subject.
		p.findViewById(R.id.sendButton).performClick();
		assertEquals(p.getString(R.string.subject_empty), ShadowToast.getTextOfLatestToast());
		// nanoTime makes the title unique, so topicId finds this run's topic and not one left over
		// from an earlier run.
		String title = "נושא " + System.nanoTime();
		text(p, R.id.subject).setText(title);
		p.findViewById(R.id.sendButton).performClick();
		assertEquals(p.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		EditText m = text(p, R.id.message);
		m.setText("שלום לכולם");
		// Selects the first four characters, the whole first word, so bold wraps just that word.
		m.setSelection(0, 4);
		p.findViewById(R.id.bold).performClick();
		// The one-argument createHtmlMessage adds the footer, as PostRulesTest checks, so the
		// stored post must carry it too.
		String html = createHtmlMessage("[b]שלום[/b] לכולם");
		assertTrue(preview(p).contains(html));
		send(p);
		// The opening post is the first reply parseTopic returns for the topic.
		Reply r = replies(topicId(title)).get(0);
		assertEquals("david", r.userName);
		assertEquals(html, r.reply);

		// The site refuses a reply in a locked topic: the screen tells it and reports no post.
		p = post(new Intent().putExtra("method", "reply").putExtra("topic", 3103).putExtra("forum", 771), "", "שלום");
		p.findViewById(R.id.sendButton).performClick();
		// Even a refused post closes the screen, so finishing alone does not prove success.
		waitFor("the post refused", p::isFinishing);
		// Runs what is still queued on the main thread, such as the toast and the result, before
		// they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(p.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replyQuoteAndEditFromTopic() throws Exception {
		logIn("sara", "sara123");
		String title = "אשכול " + System.nanoTime();
		send(post(new Intent().putExtra("method", "topic").putExtra("forum", 3500), title, "פתיחה"));
		String id = topicId(title);
		// The controller is kept so this screen can be paused, stopped and destroyed before the
		// test logs in as another user.
		ActivityController<TopicDisplayer> c = Robolectric.buildActivity(TopicDisplayer.class,
				new Intent().putExtra("topic", id).putExtra("forum", 3500)).setup();
		TopicDisplayer td = c.get();
		Reply first = shown(td, 0);
		// sent with the signature box unticked: the site adds no signature
		assertEquals(createHtmlMessage("פתיחה"), first.reply);
		td.onOptionsItemSelected(new RoboMenuItem(R.id.post_message));
		PostReply p = post(next(td), "", "תגובה " + title);
		((CheckBox) p.findViewById(R.id.signature)).setChecked(true);
		send(p);
		// Menu action 4 opens a quote of the given post, matching item 4 of the reply menu in
		// ReplyMenuTest.
		td.doMenuAction(4, first);
		send(post(next(td), "", "ציטוט"));
		// Replies come back in posting order: opening post, reply, quote.
		List<Reply> r = replies(id);
		assertEquals(createHtmlMessage("תגובה " + title) + SARA_SIGNATURE, r.get(1).reply);
		// The quote box names sara with the feminine verb and shows the quoted subject bold and
		// underlined.
		assertTrue(r.get(2).reply.contains("sara כתבה:") && r.get(2).reply.contains("<b><u>" + title + "</u></b>"));
		// The new text follows the quote after two breaks, and the stored signature choice adds
		// SARA_SIGNATURE at the end.
		assertTrue(r.get(2).reply.endsWith("<br><br>" + createHtmlMessage("ציטוט") + SARA_SIGNATURE));
		// Menu action 5 opens an edit of the given post, matching item 5 of the reply menu.
		td.doMenuAction(5, r.get(1));
		send(post(next(td), "", "תוקן"));
		c.pause().stop().destroy();

		// moshe edits sara's opening post, which the reply menu tests show is allowed only with
		// the moderator extra.
		logIn("moshe", "moshe123");
		td = Robolectric.buildActivity(TopicDisplayer.class, new Intent().putExtra("topic", id).putExtra("forum", 3500)).setup().get();
		td.doMenuAction(5, shown(td, 0));
		PostReply e = post(next(td), "", "");
		// In edit mode the topic's subject is typed into subject2, not subject.
		text(e, R.id.subject2).setText(title + " נערך");
		send(e);
		r = replies(id);
		// Editing replaces posts in place; the topic still has the three posts sara wrote.
		assertEquals(3, r.size());
		assertEquals(title + " נערך", r.get(0).subject);
		// a moderator's edit sends the original without the footer
		assertEquals(first.reply.replace(BholUtil.getFooter(), ""), r.get(0).reply);
		// sara's own edit of her reply kept the signature, and moshe's later edit of the opening
		// post left this reply alone.
		assertEquals(createHtmlMessage("תוקן") + SARA_SIGNATURE, r.get(1).reply);
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void colourCellsAreFiftyTimesTheDensityOnALowDensityScreen() {
		PostReply p = post(new Intent().putExtra("method", "reply").putExtra("topic", 3101).putExtra("forum", 771), "", "");
		GridView colours = (GridView) dialog(p, R.id.fontColor).findViewById(R.id.gridview);
		// ldpi density is 0.75, so a cell 50 times the density is 37.5 pixels, cut to 37.
		assertEquals(37, colours.getAdapter().getView(0, null, colours).getLayoutParams().width);
	}

	@Test
	public void toolbarWrapsSelectionOrInsertsAtCaretAndSignatureIsStored() {
		Intent reply = new Intent().putExtra("method", "reply").putExtra("topic", 3101).putExtra("forum", 771);
		// Every position used below refers to the text as it stands after the edits before it.
		PostReply p = post(reply, "", "aa bb cc dd");
		EditText m = text(p, R.id.message);
		m.setSelection(0, 2);
		p.findViewById(R.id.italic).performClick();
		// "[i]aa[/i]" is 9 characters long, and after wrapping, the caret stands just after the
		// closing tag.
		assertEquals(9, m.getSelectionStart());
		// The text is now "[i]aa[/i] bb cc dd", so 10 to 12 is "bb".
		m.setSelection(10, 12);
		p.findViewById(R.id.underline).performClick();
		m.setSelection(3);
		// With only a caret and no selection, strike adds nothing; the expected text has no [s]
		// tag.
		p.findViewById(R.id.strike).performClick();
		// After the underline, "[u]bb[/u]" runs from 10 to 18, so "cc" sits at 20 to 22.
		m.setSelection(20, 22);
		((GridView) dialog(p, R.id.fontColor).findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		m.setSelection(0);
		GridView smileys = (GridView) dialog(p, R.id.smiley).findViewById(R.id.gridview);
		// The smiley goes in at the caret set to 0 above, so it ends up ahead of everything else.
		smileys.performItemClick(null, 0, 0);
		String smiley = "[smiley icon='" + new Smileys().get(smileys.getItemAtPosition(0)) + "']";
		m.setSelection(m.length());
		// The image address passes through encodeForbidden, which in the expected text writes one
		// letter of "open" as a percent escape.
		ok(dialog(p, R.id.image), R.id.image_url, "https://x.co/open.jpg");
		AlertDialog d = dialog(p, R.id.link);
		text(d, R.id.urlText).setText("קישור");
		// Choosing red adds a colour style to the link tag.
		d.findViewById(R.id.redLink).performClick();
		ok(d, R.id.url, "https://x.co/");
		d = dialog(p, R.id.youtube);
		text(d, R.id.width).setText("320");
		text(d, R.id.height).setText("240");
		// A bare id is kept as typed, along with the given width and height.
		ok(d, R.id.movie, "abc");
		// A youtu.be address is reduced to its movie id and gets the default 600 by 450 size.
		ok(dialog(p, R.id.youtube), R.id.movie, "https://youtu.be/xyz12345678");
		String sent = m.getText().toString();
		assertEquals(smiley + "[i]aa[/i] [u]bb[/u] [color=" + ColorPickerAdapter.colors[1] + "]cc[/color] dd[img src='https://x.co/op%65n.jpg'][a href='https://x.co/' style='color: #ff0000;']קישור[/a]"
				+ "[youtube movie='abc' width='320' height='240'][youtube movie='xyz12345678' width='600' height='450']", sent);
		String shown = preview(p);
		assertTrue(shown.contains(createHtmlMessage(sent)));
		// The preview gives every link the default blue and then the chosen colour, so the later
		// red wins.
		assertTrue(shown.contains("<a href='https://x.co/' style='color: #0000FF;color: #ff0000;'>קישור</a>"));

		((CheckBox) p.findViewById(R.id.signature)).setChecked(true);
		// Ticking the box stores "yes" under SIGNATURE at once, not on send.
		assertEquals("yes", prefs().getString("SIGNATURE", ""));
		// A new compose screen reads the stored choice and starts ticked.
		assertTrue(((CheckBox) post(reply, "", "").findViewById(R.id.signature)).isChecked());
	}

	@Test
	public void quoteBoxSaysWroteInTheWritersGender() {
		// In topic 3106, post 0 is by a woman and post 1 by a man, as the assertions below expect.
		List<Reply> r = replies("3106");
		String girl = preview(post(quote(r.get(0), "הוא כתב שיר"), "", ""));
		assertTrue(girl.contains(r.get(0).userName + " כתבה:") && girl.contains("הוא כתב שיר"));
		String boy = preview(post(quote(r.get(1), "היא כתבה"), "", ""));
		// The second message itself contains the feminine verb, so the check looks for the user
		// name followed by it rather than for the bare word.
		assertTrue(boy.contains(r.get(1).userName + " כתב:") && !boy.contains(r.get(1).userName + " כתבה"));
	}

	static Intent quote(Reply r, String message) {
		// Carries everything a quote needs from the reply, including sex, which picks the verb's
		// gender in the quote box.
		return new Intent().putExtra("method", "quote").putExtra("topic", 3106).putExtra("forum", 771).putExtra("reply", r.replyID)
				.putExtra("subject", r.subject).putExtra("message", message).putExtra("user", r.userName).putExtra("sex", r.sex);
	}

	static PostReply post(Intent i, String subject, String message) {
		// setup() runs create, start and resume, so the fields exist before the text is set.
		PostReply p = Robolectric.buildActivity(PostReply.class, i).setup().get();
		text(p, R.id.subject).setText(subject);
		text(p, R.id.message).setText(message);
		return p;
	}

	static EditText text(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	static EditText text(AlertDialog d, int id) {
		return (EditText) d.findViewById(id);
	}

	static AlertDialog dialog(Activity a, int button) {
		// Clicking a toolbar button opens its dialog; the latest dialog Robolectric saw is that
		// one.
		a.findViewById(button).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog d, int field, String value) {
		text(d, field).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted to the main thread, so the message field is updated
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String preview(PostReply p) {
		// Switching to the preview tab renders the message into the preview WebView, whose last
		// loaded data is read back.
		p.getTabHost().setCurrentTabByTag("preview");
		return shadowOf((WebView) p.findViewById(R.id.preview)).getLastLoadDataWithBaseURL().data;
	}

	static void send(final PostReply p) throws Exception {
		p.findViewById(R.id.sendButton).performClick();
		// Sending happens in the background, so the test polls until the screen closes before
		// checking its result.
		waitFor("the post sent", () -> p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static Reply shown(TopicDisplayer td, int i) throws Exception {
		final ListView list = (ListView) td.findViewById(android.R.id.list);
		// Waits until the topic page has loaded at least one post.
		waitFor("the topic page", () -> list.getAdapter() != null && !list.getAdapter().isEmpty());
		return (Reply) list.getAdapter().getItem(i);
	}

	static String topicId(String title) {
		// Looks only at the first page of forum 3500, read with the logged-in cookie.
		for (Topic t : BholUtil.parseForum(BholUtil.getPage(SITE + "forum.asp?forum_id=3500", BholUtil.getCookie()), true))
			if (t.title.equals(title))
				return t.topic;
		// No topic with that exact title fails the test.
		throw new AssertionError("no topic " + title);
	}

	static List<Reply> replies(String topic) {
		// Reads only the first page of the topic, with the current cookie.
		return BholUtil.parseTopic(BholUtil.getPage(SITE + "topic.asp?topic_id=" + topic + "&whichpage=1", BholUtil.getCookie()));
	}
}
