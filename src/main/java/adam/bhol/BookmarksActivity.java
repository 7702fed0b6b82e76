/*
 * Shows the bookmarks list by adding a BookmarksFragments into the inherited container on first
 * creation only. The action bar's list navigation is wired the same way as in the other screens:
 * position 1 opens BHOLActivity, position 3 is consumed, and every other position goes to the
 * parent class's handler.
 */
package adam.bhol;

import adam.bhol.fragments.BookmarksFragments;
import adam.bhol.renderers.NavigationAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class BookmarksActivity extends BholApplication {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText(R.string.bookmarks);
		// A recreated activity already has its restored list.
		if (savedInstanceState != null)
			return;
		BookmarksFragments bookmarks = new BookmarksFragments();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// add rather than replace is enough because the early return above keeps a second copy
		// from being stacked on recreation.
		fragmentTransaction.add(R.id.bhol_container, bookmarks);
		fragmentTransaction.commit();
	}

	protected void initActionBar() {
		adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
		adapter.setDefaultText("מועדפים");
		// Selections from this spinner adapter arrive in onNavigationItemSelected because this is
		// passed as the listener.
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId)
	{
		switch (itemPosition) {
			case 1:
				startActivity(new Intent(BookmarksActivity.this, BHOLActivity.class));
				return true;
			// Position 3 returns true with no action, so the parent handler is skipped for it.
			case 3:
				return true;
		}
		return super.onNavigationItemSelected(itemPosition,itemId);
	}

}
