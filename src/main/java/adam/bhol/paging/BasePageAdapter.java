package adam.bhol.paging;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of the paged screens: it shows as many pages as the last setNumPages gave.
 */
public abstract class BasePageAdapter extends FragmentStatePagerAdapter {
  private int numPages = 1;

  public BasePageAdapter(FragmentManager fm) {
    super(fm);
  }

  public void setNumPages(int numPages) {
    this.numPages = numPages;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return numPages;
  }
}
