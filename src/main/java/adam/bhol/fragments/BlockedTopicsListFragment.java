/*
 * Reuses the blocked users list for topic rows. It queries the topic type, shows only each row's
 * stored name, unblocks through the row's number passed as a string, and ignores taps.
 */
package adam.bhol.fragments;

import adam.bhol.BHOLApplication;
import adam.bhol.provider.ForumsDAO;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;

/**
 * The blocked topics; the context menu unblocks one.
 */
public class BlockedTopicsListFragment extends BlockedUsersListFragment {

	@Override
	protected int getType() {
		return ForumsDAO.TYPE_TOPIC;
	}

	@Override
	protected String describe(ContentValues row) {
		return row.getAsString(ForumsDAO.COLUMN_NAME);
	}

	@Override
	protected void unblock(ContentValues row) {
		BHOLApplication.instance.unblockTopic(row.getAsString(ForumsDAO.COLUMN_NUM));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A topic has nothing to choose.
	}
}
