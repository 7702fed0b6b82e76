/*
 * Shows the bookmark rows from the bookmark provider, with each row's title as its text. Every
 * onResume and every delete requeries the provider and swaps the new cursor into the adapter. A
 * tap starts TopicDisplayer with the row's topic and stored page, and the context menu deletes the
 * row by its id.
 */
package adam.bhol.fragments;

import adam.bhol.R;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.provider.BookmarkProvider;
import adam.bhol.provider.ForumsDAO;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The saved bookmarks; a tap opens the topic at the stored page.
 */
public class BookmarksFragments extends ListFragment {

	private static final int DELETE_BOOKMARK_CONTEXT_MENU = Menu.FIRST;

	/**
	 * Starts with no cursor; load supplies one each time, and onDestroy releases the last.
	 */
	private SimpleCursorAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Flags 0 means the adapter does not watch its cursor for changes, so every change needs
		// an explicit load.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.rtl_text_field, null,
				new String[] { ForumsDAO.COLUMN_TITLE }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bookmarks may have been added on other screens.
		load();
	}

	@Override
	public void onDestroy() {
		// changeCursor closes the old cursor, so a null here closes the one still open.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private void load() {
		// changeCursor also closes the cursor that this query replaces.
		adapter.changeCursor(getActivity().getContentResolver().query(BookmarkProvider.CONTENT_URI, null, null, null, null));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A cursor adapter returns its cursor already moved to the clicked position.
		Cursor c = (Cursor) adapter.getItem(position);
		Intent intent = new Intent(getActivity(), TopicDisplayer.class);
		intent.putExtra("topic", c.getString(c.getColumnIndex(ForumsDAO.COLUMN_TOPIC)));
		// A page above 45000 opens the topic's last page.
		intent.putExtra("page", c.getInt(c.getColumnIndex(ForumsDAO.COLUMN_PAGE)));
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, DELETE_BOOKMARK_CONTEXT_MENU, 0, R.string.delete_message);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != DELETE_BOOKMARK_CONTEXT_MENU)
			return super.onContextItemSelected(item);

		// For a cursor adapter the item id is the row's _id column, which is the id the provider
		// URI expects.
		long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		getActivity().getContentResolver().delete(ContentUris.withAppendedId(BookmarkProvider.CONTENT_URI, id), null, null);
		// The adapter does not observe its cursor, so the deleted row stays visible until this
		// requery.
		load();
		return true;
	}
}
