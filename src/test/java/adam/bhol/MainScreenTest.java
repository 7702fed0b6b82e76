/*
 * Drives BHOLActivity and the screens it opens through Robolectric: the forum list on a fresh
 * install, the move of old comma-separated blocked lists from preferences into the blocked table
 * when the application starts, logging in by editing preferences, the settings screen and the
 * options menu. Login and the unread count arrive from background work, so those tests change
 * USER_NAME and PASSWORD and then poll with TestSupport.waitFor. OldSettingsApplication is
 * selected per test through @Config, so that the old values exist before BHOLApplication.onCreate
 * runs.
 */
package adam.bhol;

import static adam.bhol.TestSupport.prefs;
import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.model.Forum;
import adam.bhol.provider.BookmarkProvider;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 20: the start, logging in, the settings screen and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** An install that still has the old comma lists in its preferences when the app starts. */
	public static class OldSettingsApplication extends BHOLApplication {
		/**
		 * The old lists are written before super.onCreate. If they were written after it, the
		 * application's start would not see them.
		 */
		@Override
		public void onCreate() {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("BLOCKED_USERS", "dan:201,owner:386329,broken,eli:202")
					.putString("BLOCKED_TOPICS", "הדיון הזה ננעל:3103").commit();
			super.onCreate();
		}
	}

	private static String text(BHOLActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void freshInstallShowsDefaultForumAndNotConnected() {
		ActivityController<BHOLActivity> controller = Robolectric.buildActivity(BHOLActivity.class).setup();
		BHOLActivity activity = controller.get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// A fresh install lists exactly one default forum, and the user shows as not connected
		// with the unread envelope hidden.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("בחדרי חרדים", list.getAdapter().getItem(0).toString());
		assertTrue(text(activity, R.id.nickID).contains("לא מחובר"));
		assertEquals(View.GONE, activity.findViewById(R.id.envelope).getVisibility());

		// Turned, the screen keeps one list, and a forum added from the dialog goes into it.
		activity = controller.recreate().get();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.bhol_container)).getChildCount());
		// forumAdded is the callback that the add-forum dialog uses. The new forum raises the list
		// from one entry to two.
		activity.forumAdded(new Forum(0, "פורום נוסף", 4300, false, false, ""));
		assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	@Config(application = OldSettingsApplication.class)
	public void startMovesOldBlockedListsIntoTheTable() {
		Map<String, Integer> rows = new HashMap<String, Integer>();
		Cursor c = BHOLApplication.instance.getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, null, null, null, null);
		while (c.moveToNext())
			rows.put(c.getString(c.getColumnIndex("num")), c.getInt(c.getColumnIndex("type")));
		c.close();

		// The owner's id and the entry without an id are dropped.
		assertEquals(3, rows.size());
		assertEquals(0, (int) rows.get("201"));
		assertEquals(0, (int) rows.get("202"));
		assertEquals(1, (int) rows.get("3103"));
		// After the move, both preference keys hold empty strings rather than being removed.
		assertEquals("", prefs().getString("BLOCKED_USERS", null));
		assertEquals("", prefs().getString("BLOCKED_TOPICS", null));
		// User rows feed the replies set and the user-topics set, the topic row feeds the topics
		// set, and the messages set stays empty.
		assertTrue(BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_REPLIES).contains("202"));
		assertTrue(BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_USER_TOPICS).contains("201"));
		assertTrue(BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_TOPICS).contains("3103"));
		assertTrue(BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_MESSAGE).isEmpty());

		BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();
		// Moving the lists leaves the forum list at its single default forum.
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void loggingInFromTheSettingsShowsTheUnreadCount() throws Exception {
		ActivityController<BHOLActivity> controller = Robolectric.buildActivity(BHOLActivity.class).setup();
		final BHOLActivity activity = controller.get();

		// The user goes to the settings and types a name, then a password: the second change logs in.
		controller.pause();
		prefs().edit().putString("USER_NAME", "יוסי כהן").commit();
		prefs().edit().putString("PASSWORD", "yossi123").commit();
		// waitFor polls the condition until it holds. The login sets "logged" from background
		// work.
		waitFor("the login", () -> prefs().getBoolean("logged", false));
		controller.resume();

		waitFor("the unread count", () -> activity.findViewById(R.id.new_messages).getVisibility() == View.VISIBLE);
		// After resume the screen fetches and shows this account's unread count, 3.
		assertEquals("3", text(activity, R.id.new_messages));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.envelope).getVisibility());
		assertTrue(prefs().getBoolean("logged", false));
		// The stored cookie carries this account's FID value.
		assertTrue(prefs().getString("cookie", "").contains("FID=102;"));
		assertTrue(text(activity, R.id.nickID).contains("יוסי כהן"));

		// Changing hideUserName hides the nickname at once, with no restart of the activity.
		prefs().edit().putBoolean("hideUserName", true).commit();
		assertEquals(View.GONE, activity.findViewById(R.id.nickID).getVisibility());
	}

	@Test
	public void aWrongPasswordShowsTheWrongLoginToast() throws Exception {
		prefs().edit().putString("USER_NAME", "sara").putString("PASSWORD", "wrong").commit();
		// A wrong password stored before the start makes the login run at startup and fail. The
		// result is a toast, with "logged" staying false.
		final BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		waitFor("the login result", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("logged", false));
		assertEquals(View.GONE, activity.findViewById(R.id.new_messages).getVisibility());
	}

	@Test
	public void settingsScreenHoldsEveryKeyTheAppReads() {
		BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		// Navigation item 6 starts BHOLPreferences.
		activity.onNavigationItemSelected(6, 6);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BHOLPreferences.class.getName(), started.getComponent().getClassName());

		BHOLPreferences settings = Robolectric.buildActivity(BHOLPreferences.class, started).setup().get();
		// Every key the app reads must exist on the preference screen, or findPreference returns
		// null.
		for (String key : new String[] { "USER_NAME", "PASSWORD", "switchColor2", "hideUserName", "hideVideo2",
				"listBackground", "changeDir", "fontSize", "recentForums", "copyMessages", "keepOutgoing" })
			assertNotNull(key, settings.getPreferenceScreen().findPreference(key));

		// Changing switchColor2 shows the need-restart toast.
		prefs().edit().putBoolean("switchColor2", false).commit();
		assertEquals(activity.getString(R.string.need_restart), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensManualAboutAndRate() {
		BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.manual));
		Intent manual = shadowOf(activity).getNextStartedActivity();
		ManualActivity manualActivity = Robolectric.buildActivity(ManualActivity.class, manual).setup().get();
		// ManualActivity loads its HTML into a WebView that is the first child of the content
		// view.
		WebView page = (WebView) ((ViewGroup) manualActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("מועדפים"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String aboutText = ((TextView) shadowOf(about).getView()).getText().toString();
		// The about dialog's text holds the version and the mail address string.
		assertTrue(aboutText.contains("5.2"));
		assertTrue(aboutText.contains(activity.getString(R.string.my_mail)));

		// No store app is installed here.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("גוגל מרקט לא נמצא"));
	}
}
