/*
 * Pages through a forum's topics, or through the results of a search in it. onCreate reads the
 * forum, title, flags and search from the intent, sets the start page, and builds a
 * ForumPagerAdapter through refresh. Every page fragment gets these values plus the current
 * discount. When the first page reports a new discount, the pager drops the other pages made with
 * the old value and rebuilds them. Posting a topic returns the pager to page 1.
 */
package adam.bhol.paging;

import adam.bhol.PostReply;
import adam.bhol.R;
import adam.bhol.dialogs.SearchDialog;
import adam.bhol.fragments.ForumFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows a forum's topics, or the results of a search in it, across pages.
 */
public class ForumDisplayer extends PageDisplayer {
  private static final int POST_TOPIC = 1;

  private int forum;
  private String forumTitle;
  private boolean sticky;
  private boolean moderator;
  private String search;
  /**
   * The first page's loader writes this from a background thread, and the pager reads it on the UI
   * thread, so the field is volatile.
   */
  private volatile int discount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    forum = getIntent().getIntExtra("forum", 0);
    forumTitle = getIntent().getStringExtra("title");
    sticky = getIntent().getBooleanExtra("sticky", false);
    moderator = getIntent().getBooleanExtra("moderator", false);
    search = getIntent().getStringExtra("search");

    setBholTitle(forumTitle);
    setPage(getIntent().getIntExtra("page", 1));
    refresh();
  }

  /**
   * Set by the first page's loader: the records of page 1 that later pages skip. Pages made before
   * it was known are rebuilt with it.
   */
  public void setDiscount(int discount) {
    // The same value again changes nothing and causes no rebuild.
    if (this.discount != discount) {
      this.discount = discount;
      // notifyDataSetChanged must run on the UI thread, and setDiscount may be called from a
      // loader thread.
      runOnUiThread(new Runnable() {
        public void run() {
          mAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  public void refresh() {
    // Each refresh puts a new adapter in the pager, so every page fragment is made again.
    initPager(new ForumPagerAdapter(getSupportFragmentManager()));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.pages_menu, menu);

    // The topic's items of the shared menu have no use on a forum.
    menu.findItem(R.id.go_to_forum).setVisible(false);
    menu.findItem(R.id.add_bookmark).setVisible(false);
    menu.findItem(R.id.copy_link).setVisible(false);
    menu.findItem(R.id.share).setVisible(false);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Posting a topic is offered only while the "logged" preference is true; otherwise it defaults
    // to false and the item is hidden.
    menu.findItem(R.id.post_message).setVisible(prefs.getBoolean("logged", false));
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.search:
        SearchDialog dialog = new SearchDialog();
        Bundle args = new Bundle();
        args.putInt("forum", forum);
        args.putBoolean("sticky", sticky);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "Search");
        return true;
      case R.id.post_message:
        Intent post = new Intent(this, PostReply.class);
        post.putExtra("method", "topic");
        post.putExtra("forum", forum);
        startActivityForResult(post, POST_TOPIC);
        return true;
      default: return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A new topic shows on the first page.
    if (requestCode == POST_TOPIC && resultCode == RESULT_OK) {
      setPage(1);
      refresh();
    }
  }

  private class ForumPagerAdapter extends BasePageAdapter {
    public ForumPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();
      // Pager positions count from 0 and site pages from 1, so position 0 asks for page 1.
      args.putInt("page", position + 1);
      args.putInt("forum", forum);
      args.putString("title", forumTitle);
      args.putBoolean("sticky", sticky);
      args.putBoolean("moderator", moderator);
      // This records the discount the page was made with, and getItemPosition compares it later.
      args.putInt("discount", discount);
      args.putString("search", search);

      ForumFragment frag = new ForumFragment();
      frag.setArguments(args);
      return frag;
    }

    @Override
    public int getItemPosition(Object object) {
      Bundle args = ((Fragment) object).getArguments();
      // Page 1 is never rebuilt, since it is the page that reports the discount. For example, if
      // page 2 was made with discount 0 and the value becomes 3, then 0 is not 3, so POSITION_NONE
      // makes the pager recreate page 2 through getItem with 3.
      return args.getInt("page") == 1 || args.getInt("discount") == discount ? POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
    }
  }
}
