/*
 * Base screen for content shown as numbered pages in a ViewPager. The 1-based page field is kept
 * in step with the pager's 0-based position by the page-change listener. Subclasses supply
 * refresh, which calls initPager with a new adapter. The menu moves pages through the pager, so
 * the listener does the update.
 */
package adam.bhol.paging;

import adam.bhol.BholApplication;
import adam.bhol.R;
import adam.bhol.dialogs.GoToPageDialog;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

public abstract class PageDisplayer extends BholApplication {
  protected ViewPager mPager;
  protected BasePageAdapter mAdapter;
  protected int page = 1;
  protected int numPages = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPager = new ViewPager(this);
    mPager.setId(R.id.pager);
    // 5 dp converted to pixels for this screen's density, e.g. 10 px at a density of 2.
    mPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    mPager.setOffscreenPageLimit(1);

    container.addView(mPager);

    mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        setPage(position + 1);
      }
    });
  }

  protected void initPager(BasePageAdapter pagerAdapter) {
    mAdapter = pagerAdapter;
    // The adapter starts with as many pages as the current page number, so item page - 1 exists
    // when setCurrentItem runs; a later setNumPages call sets the real count.
    mAdapter.setNumPages(page);
    
    mPager.setAdapter(mAdapter);
    mPager.setCurrentItem(page - 1);
  }

  public void setPage(int page) {
    this.page = page;
    TextView pageTxt = (TextView) findViewById(R.id.page);
    pageTxt.setText("עמוד " + page);
  }

  public int getPage() {
    return page;
  }

  public void setNumPages(int numPages) {
    this.numPages = numPages;
    mAdapter.setNumPages(numPages);
    
    // Example: on page 5 when the count turns out to be 3, page becomes 3 and the pager is rebuilt
    // at item 2.
    if (page > this.numPages) {
      page = this.numPages;
      refresh();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.pager_menu, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        refresh();
        return true;
      case R.id.next_page:
        // setCurrentItem takes a 0-based index, so passing page moves one forward: on page 3 it
        // selects item 3, which is page 4.
        if (page < numPages)
          mPager.setCurrentItem(page);
        else
          Toast.makeText(this, R.string.no_more_pages, Toast.LENGTH_SHORT).show();
        return true;
      case R.id.prev_page:
        if (page > 1)
          mPager.setCurrentItem(page - 2);
        return true;
      case R.id.goto_page:
        GoToPageDialog dialog = new GoToPageDialog();
        Bundle args = new Bundle();
        args.putInt("numPages", numPages);
        args.putInt("page", page);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "Go To Page");
        return true;
      default: return super.onOptionsItemSelected(item);
    }
  }
  
  abstract public void refresh();
}
