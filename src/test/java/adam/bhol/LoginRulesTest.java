/*
 * Checks the cookie strings that BholUtil.login and BholUtil.getCookie produce, and the unread
 * counts that checkMail reads from the forum list page. Each test puts credentials into the
 * default preferences from TestSupport.prefs, which both methods read, and then fetches a page
 * with the resulting cookie.
 */
package adam.bhol;

import static adam.bhol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adam.bhol.util.BholUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BholUtil's login and cookie forms, and the unread counts read from the site's pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	/**
	 * The forum list page, on which checkMail finds the unread-message count.
	 */
	private static final String LIST = "https://www.bhol.co.il/forums/listforums.asp";

	@Test
	public void loginGivesTheSiteCookieOnlyForTheRightPassword() {
		prefs().edit().putString("USER_NAME", "moshe").putString("PASSWORD", "moshe123").commit();
		String cookie = BholUtil.login(prefs());
		// A good login returns the site's cookies joined by semicolons, ending with this account's
		// FID value.
		assertTrue(cookie, cookie.matches("BIGip[^;]*pool=\\d+\\.\\d+\\.\\d+;HydeUser[^;]*FID=101;"));

		prefs().edit().putString("PASSWORD", "moshe124").commit();
		// A wrong password gives null, and so does an unknown name.
		assertNull(BholUtil.login(prefs()));
		prefs().edit().putString("USER_NAME", "example_user770").commit();
		assertNull(BholUtil.login(prefs()));
	}

	@Test
	public void cookieFormsAndUnreadCounts() {
		// With no stored cookie and no name, getCookie gives an empty string.
		assertEquals("", BholUtil.getCookie());

		TestSupport.logIn("sara", "sara123");
		String stored = prefs().getString("cookie", "");
		assertEquals(stored, BholUtil.getCookie());
		// With the stored cookie, the list page shows this account's unread count, 1.
		assertEquals("1", BholUtil.checkMail(BholUtil.getPage(LIST, stored)));

		// Without a stored cookie the name and the password's hash stand in for it.
		prefs().edit().putString("USER_NAME", "יוסי כהן").putString("PASSWORD", "yossi123").putString("cookie", "").commit();
		String built = BholUtil.getCookie();
		// The built cookie holds the MD5 hash of the password, the name encoded one byte per
		// Hebrew letter (space as %20) and an empty member id.
		assertEquals("HydeUser%5FVer01=cookies=yes&Pword=" + BholUtil.computeMD5("yossi123")
				+ "&Name=%E9%E5%F1%E9%20%EB%E4%EF&Member%5FID=;", built);
		// The site accepts the built cookie as a login, and this account shows 3 unread.
		assertEquals("3", BholUtil.checkMail(BholUtil.getPage(LIST, built)));

		TestSupport.logIn("moshe", "moshe123");
		assertEquals("0", BholUtil.checkMail(BholUtil.getPage(LIST, BholUtil.getCookie())));
	}
}
