/*
 * Lists the rows of the blocked table that have one type, which is user unless a subclass
 * overrides getType, describe and unblock. load queries the provider and keeps each row as
 * ContentValues in rows, alongside a list of display strings, so one list position indexes both. A
 * content observer registered in onActivityCreated reruns load on every change under the blocked
 * URI, until onDestroyView unregisters it. A tap opens BlockUserDialog with the row's three flags,
 * and the single context menu item unblocks the row.
 */
package adam.bhol.fragments;

import adam.bhol.BHOLApplication;
import adam.bhol.R;
import adam.bhol.dialogs.BlockUserDialog;
import adam.bhol.provider.BookmarkProvider;
import adam.bhol.provider.ForumsDAO;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked users, with what each is blocked for; a tap changes it, the context menu unblocks.
 * The list follows every change of the blocked table.
 */
public class BlockedUsersListFragment extends ListFragment {

	private static final int UNBLOCK_CONTEXT_MENU = Menu.FIRST;

	/**
	 * Holds the same order as the adapter's lines, so a click or context menu position picks the
	 * matching table row.
	 */
	protected final List<ContentValues> rows = new ArrayList<ContentValues>();
	private ContentObserver observer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());
		// The Handler is built on the UI thread here, so onChange, and the load it runs, happen on
		// that thread.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				load();
			}
		};
		// With descendants notified, a change to any URI below the blocked one also triggers a
		// reload.
		getActivity().getContentResolver().registerContentObserver(BookmarkProvider.BLOCKED_CONTENT_URI, true, observer);
		load();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onActivityCreated; without it the observer would keep
		// reloading a list whose view is gone.
		getActivity().getContentResolver().unregisterContentObserver(observer);
		super.onDestroyView();
	}

	protected int getType() {
		return ForumsDAO.TYPE_USER;
	}

	/**
	 * A flag counts only when it equals 1. For example, a row with reply 1, topic 1 and message 0
	 * gives the name, " -", then the replies label and the topics label.
	 */
	protected String describe(ContentValues row) {
		StringBuilder text = new StringBuilder(row.getAsString(ForumsDAO.COLUMN_NAME)).append(" -");
		if (row.getAsInteger(ForumsDAO.COLUMN_REPLY) == 1)
			text.append(" תגובות");
		if (row.getAsInteger(ForumsDAO.COLUMN_TOPIC) == 1)
			text.append(" אשכולות");
		if (row.getAsInteger(ForumsDAO.COLUMN_MESSAGE) == 1)
			text.append(" הודעות");
		return text.toString();
	}

	protected void unblock(ContentValues row) {
		BHOLApplication.instance.unblockUser(row.getAsInteger(ForumsDAO.COLUMN_NUM));
	}

	private void load() {
		// The observer can fire after the fragment has left its activity, and with no activity
		// there is no resolver to query.
		if (getActivity() == null)
			return;
		rows.clear();
		List<String> lines = new ArrayList<String>();
		// The type goes in as a string selection argument, so TYPE_USER or TYPE_TOPIC selects only
		// that kind of row.
		Cursor c = getActivity().getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, ForumsDAO.BLOCKED_ALL,
				ForumsDAO.COLUMN_TYPE + "=?", new String[] { "" + getType() }, null);
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
			lines.add(describe(row));
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.rtl_text_field, lines));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The dialog gets the row's id and number, so it can update this row in place rather than
		// add a new one.
		ContentValues row = rows.get(position);
		Bundle args = new Bundle();
		args.putInt("id", row.getAsInteger(ForumsDAO.COLUMN_ID));
		args.putString("num", row.getAsString(ForumsDAO.COLUMN_NUM));
		args.putString("name", row.getAsString(ForumsDAO.COLUMN_NAME));
		args.putBoolean("replies", row.getAsInteger(ForumsDAO.COLUMN_REPLY) == 1);
		args.putBoolean("topics", row.getAsInteger(ForumsDAO.COLUMN_TOPIC) == 1);
		args.putBoolean("messages", row.getAsInteger(ForumsDAO.COLUMN_MESSAGE) == 1);

		BlockUserDialog dialog = new BlockUserDialog();
		dialog.setArguments(args);
		dialog.show(getActivity().getSupportFragmentManager(), "Block User");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, UNBLOCK_CONTEXT_MENU, 0, "בטל חסימה");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != UNBLOCK_CONTEXT_MENU)
			return super.onContextItemSelected(item);

		// Nothing is reloaded here; the list changes only when the blocked table notifies the
		// observer.
		unblock(rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));
		return true;
	}
}
