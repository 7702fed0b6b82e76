/*
 * Pages through a user's posts. onCreate reads the user id and name from the intent, starts at
 * page 1, and builds the pager, which turns each position p into a HistoryFragment for page p + 1
 * that carries the id and name.
 */
package adam.bhol.paging;

import adam.bhol.fragments.HistoryFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a user's posts across pages.
 */
public class HistoryDisplayer extends PageDisplayer {
  private int user;
  private String username;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The user id arrives as a string extra.
    user = Integer.parseInt(getIntent().getStringExtra("user"));
    username = getIntent().getStringExtra("username");

    setPage(1);
    refresh();
  }

  @Override
  public void refresh() {
    // A new adapter each time, so refresh remakes every page.
    initPager(new HistoryPagerAdapter(getSupportFragmentManager()));
  }

  private class HistoryPagerAdapter extends BasePageAdapter {
    public HistoryPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();
      args.putInt("page", position + 1);
      args.putInt("user", user);
      args.putString("username", username);

      HistoryFragment frag = new HistoryFragment();
      frag.setArguments(args);
      return frag;
    }
  }
}
