/*
 * Unit tests of BholUtil's posting rules: urlEncode's windows-1255 output, convertMessage turning
 * bracket tags into html and breaking forbidden words, createHtmlMessage's escaping and footer,
 * and getYoutube's id extraction.
 */
package adam.bhol;

import static adam.bhol.util.BholUtil.*;
import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.text.Normalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostRulesTest {

	static String sent(String text) throws Exception {
		// Decoding the encoded text as windows-1255 gives back what the site would read from the
		// form.
		return URLDecoder.decode(urlEncode(text), "windows-1255");
	}

	static String nfd(String text) {
		// Compares in canonical decomposed form, so a precomposed letter equals its base letter
		// plus points.
		return Normalizer.normalize(text, Normalizer.Form.NFD);
	}

	@Test
	public void urlEncodeWritesWindows1255() throws Exception {
		// Vowel points, maqaf, final letters, Latin text and the form characters &, =, %, + and
		// newline must all come back unchanged.
		String hebrew = "שָׁלוֹם־עוֹלָם אבגדהוזחטיכךלמםנןסעפףצץקרשת a&b=c%d+e\n";
		assertEquals(hebrew, sent(hebrew));
		// geresh and gershayim go as plain quotes
		assertEquals("צה\"ל ג' 'x' \"y\"", sent("צה\u05f4ל ג\u05f3 'x' \"y\""));
		// Curly quotes and ellipsis pass; U+2010 hyphen becomes an en dash and U+2015 horizontal
		// bar an em dash.
		assertEquals("\u2018\u2019\u201c\u201d \u2013\u2013\u2014\u2014\u2026", sent("\u2018\u2019\u201c\u201d \u2010\u2013\u2014\u2015\u2026"));
		// Each defined character in U+FB2A to U+FB4E must survive up to decomposition; the hex
		// code names a failing one.
		for (char c = '\ufb2a'; c < '\ufb4f'; c++)
			if (Character.isDefined(c))
				assertEquals(Integer.toHexString(c), nfd("" + c), nfd(sent("" + c)));
	}

	@Test
	public void convertMessageMakesHtmlAndBreaksForbiddenWords() throws Exception {
		String url = "https://cache.bhol.co.il/upload0708/open-end--java.jpg";
		String html = convertMessage("[b]a[/b][i]b[/i][u]c[/u][s]d[/s]\n[color=#AC2B16]e[/color] SELECT drop [img src='"
				+ encodeForbidden(url) + "'][a href='https://x.co/']f[/a][a href='https://y.co/' style='color: #ff0000;']g[/a]");
		// SELECT and drop come out lower-cased with an empty bold pair inside; a newline becomes a
		// br, colour gets !important, the image gets border 0, and links get the default blue
		// before any own style.
		assertEquals("<b>a</b><i>b</i><u>c</u><s>d</s><br><span style='color:#AC2B16 !important;'>e</span> sel<b></b>ect dr<b></b>op <img src=\""
				+ encodeForbidden(url) + "\" border=\"0\" /><a href='https://x.co/' style='color: #0000FF;'>f</a>"
				+ "<a href='https://y.co/' style='color: #0000FF;color: #ff0000;'>g</a>", html);
		assertEquals(url, URLDecoder.decode(encodeForbidden(url), "UTF-8"));
		// A relative smiley icon is prefixed with the site's editor image path; an absolute one is
		// kept.
		assertTrue(convertMessage("[smiley icon='emoticons/ch.gif']").contains("src='/forums/includes/CuteEditor_Files/Images/emoticons/ch.gif'"));
		assertTrue(convertMessage("[smiley icon='https://x.co/s.gif']").contains("src='https://x.co/s.gif'"));
		assertTrue(convertMessage("[youtube movie='abc' width='320' height='240']")
				.startsWith("<embed src=\"https://www.youtube.com/v/abc?version=3&amp;hl=en_US&amp;rel=0\" type=\"application/x-shockwave-flash\" width=\"320\" height=\"240\""));
	}

	@Test
	public void createHtmlMessageEscapesAndAddsTheFooterOnlyWithSignature() {
		String without = createHtmlMessage("<x> & \"y\"\nz", false);
		// Escapes angle brackets, ampersand and double quotes, turns the newline into a br, and
		// wraps everything in a right-to-left div ending in two breaks.
		assertEquals("<div style=\"direction: rtl\">&lt;x&gt; &amp; &quot;y&quot;<br>z<br><br></div>", without);
		// The one-argument form equals the no-signature form with the footer inserted before the
		// last two breaks.
		assertEquals(without.replace("<br><br></div>", getFooter() + "<br><br></div>"), createHtmlMessage("<x> & \"y\"\nz"));
		// the preview's and topic rows' CSS colour the footer by this class
		assertTrue(getFooter().contains("class=\"app-signature version_5_2\""));
	}

	@Test
	public void getYoutubeFindsTheMovieId() {
		assertEquals("dQw4w9WgXcQ", getYoutube("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42s"));
		assertEquals("dQw4w9WgXcQ", getYoutube("https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ"));
		assertEquals("dQw4w9WgXcQ", getYoutube("https://youtu.be/dQw4w9WgXcQ"));
		try {
			// Any address that is not YouTube throws IllegalStateException.
			getYoutube("https://vimeo.com/12345");
			fail();
		}
		catch (IllegalStateException e) {
			// the YouTube dialog then keeps what was typed
		}
	}
}
