/*
 * Shows the user's private messages as pages, switching between received and sent messages.
 * onCreate turns away users without a stored login, then opens page 1. refresh builds a new
 * InboxPagerAdapter whose fragments read the outbox flag and their page number from arguments, so
 * a change to the flag only shows after refresh.
 */
package adam.bhol.paging;

import adam.bhol.BHOLActivity;
import adam.bhol.R;
import adam.bhol.dialogs.NewMessageDialog;
import adam.bhol.fragments.InboxFragment;
import adam.bhol.renderers.NavigationAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public class InboxDisplayer extends PageDisplayer {
  private boolean outbox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!prefs.getBoolean("logged", false)) {
      Toast.makeText(this, getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
      // The return keeps setPage and refresh from running once finish has been called.
      finish();
      return;
    }

    setPage(1);
    refresh();
  }

  @Override
  protected void initActionBar() {
    adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
    adapter.setDefaultText("הודעות");
    getSupportActionBar().setListNavigationCallbacks(adapter, this);
  }

  @Override
  public boolean onNavigationItemSelected(int position, long itemId) {
    switch (position) {
      case 0: return super.onNavigationItemSelected(position, itemId);
      // Position 1 opens BHOLActivity and position 2 is taken without any action; other positions
      // go to the base class.
      case 1: startActivity(new Intent(this, BHOLActivity.class)); return true;
      case 2: return true;
      default: return super.onNavigationItemSelected(position, itemId);
    }
  }

  @Override
  public void refresh() {
    initPager(new InboxPagerAdapter(getSupportFragmentManager()));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.inbox_menu, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.outbox_message);
    // The title names the box the item switches to: while sent messages are shown it offers the
    // inbox, and the reverse.
    item.setTitle(getResources().getString(outbox ? R.string.inbox_message : R.string.outbox_message));
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.new_message:
        new NewMessageDialog().show(getSupportFragmentManager(), "New Message");
        return true;
      case R.id.outbox_message:
        // Fragments already built keep the old flag, so the page resets to 1 and the pager is
        // rebuilt.
        outbox = !outbox;
        setPage(1);
        refresh();
        return true;
      default: return super.onOptionsItemSelected(item);
    }
  }

  private class InboxPagerAdapter extends BasePageAdapter {
    public InboxPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();
      args.putBoolean("outbox", outbox);
      // Pager positions start at 0 and pages at 1, so position 0 loads page 1.
      args.putInt("page", position + 1);

      InboxFragment frag = new InboxFragment();
      frag.setArguments(args);
      return frag;
    }
  }
}
