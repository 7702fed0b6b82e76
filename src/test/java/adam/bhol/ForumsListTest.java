/*
 * Exercises the forums list on the home activity. Forums are added through the menu dialog, either
 * by number and name or by an entry picked from a spinner, and empty fields are refused with
 * toasts. Forums are deleted through the context menu and opened by click, and forums with recent
 * posts are marked. Each helper step idles the main looper after a click so the dialog or list
 * change has happened before it is read. Forums are stored through ForumsDAO, so the checks cover
 * both the list and the database.
 */
package adam.bhol;

import static adam.bhol.TestSupport.prefs;
import static adam.bhol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.fragments.ForumsListFragment;
import adam.bhol.model.Forum;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.provider.ForumsDAO;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the forums list on BHOLActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForumsListTest {

	/**
	 * Set by each test before the helpers use it.
	 */
	private BHOLActivity activity;

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Opens the add-forum dialog from the menu, fills it and presses add. */
	private void addForum(String number, String name, int pick) {
		shadowOf(activity).clickMenuItem(R.id.addForum);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A pick above 0 chooses that spinner entry and leaves the typed fields alone; 0 types the
		// number and name instead.
		if (pick > 0) {
			((Spinner) dialog.findViewById(R.id.forums_names)).setSelection(pick);
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			((EditText) dialog.findViewById(R.id.forum_number)).setText(number);
			((EditText) dialog.findViewById(R.id.forum_name)).setText(name);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addDeleteAndOpenForums() {
		activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		addForum("", "מחשבים", 0);
		assertEquals(activity.getString(R.string.num_not_empty), ShadowToast.getTextOfLatestToast());
		addForum("3500", "", 0);
		assertEquals(activity.getString(R.string.name_not_empty), ShadowToast.getTextOfLatestToast());
		// Both refused adds changed nothing: the list still holds only its one starting forum.
		assertEquals(1, list().getCount());

		addForum("3500", "מחשבים", 0);
		addForum(null, null, 2);
		// Spinner entry 2 adds forum 17053, shown after 3500, so new forums go to the end.
		assertEquals(3, list().getCount());
		assertEquals("מחשבים", list().getAdapter().getItem(1).toString());
		assertEquals("אקטואליה", list().getAdapter().getItem(2).toString());

		// The list lives on in the database.
		ForumsDAO dao = new ForumsDAO(activity);
		dao.open();
		// Index 2 of the stored list is the forum added from the spinner.
		assertEquals(17053, dao.getForumsNames().get(2).number);

		// Delete the first added forum from its context menu.
		ForumsListFragment fragment = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ForumsListFragment)
				fragment = (ForumsListFragment) f;
		// Calls the fragment's handler directly, with Menu.FIRST as the item id and a menu info
		// for position 1, the first added forum, since no real long press is made.
		fragment.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
			}
		});
		assertEquals(2, list().getCount());
		assertEquals(2, dao.getForumsNames().size());
		dao.close();

		// After the delete, position 1 is forum 17053; clicking it starts the forum screen on page
		// 1 with its number, title and both flags.
		list().performItemClick(null, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumDisplayer.class.getName(), open.getComponent().getClassName());
		assertEquals(17053, open.getIntExtra("forum", 0));
		assertEquals("אקטואליה", open.getStringExtra("title"));
		assertEquals(1, open.getIntExtra("page", 0));
		assertTrue(open.hasExtra("sticky") && open.hasExtra("moderator"));
	}

	@Test
	public void recentForumsAreMarked() throws Exception {
		ForumsDAO dao = new ForumsDAO(org.robolectric.RuntimeEnvironment.getApplication());
		dao.open();
		// Stores a second forum with an old last-visit date and turns the recentForums preference
		// on before the activity starts, so the list is built with the setting.
		dao.addForum(new Forum(0, "פורום מנהלים", 4200, false, false, "2001/01/01 00:00"));
		dao.close();
		prefs().edit().putBoolean("recentForums", true).commit();

		activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		// On the stand-in, 771 had posts in the last day and the closed 4200 has none.
		waitFor("the recent mark", () -> ((Forum) list().getAdapter().getItem(0)).recent);
		// A marked forum's text carries the (חדש) suffix.
		assertTrue(list().getAdapter().getItem(0).toString().contains("(חדש)"));
		assertFalse(((Forum) list().getAdapter().getItem(1)).recent);
	}
}
