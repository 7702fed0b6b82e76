/*
 * Shows the items of the site's news feed. onCreate puts up a wait view and starts a plain thread
 * that parses the feed. The thread sends the item list to a Handler that builds the list adapter
 * and click listener, then replaces the wait view with the list. The navigation spinner starts
 * another screen for position 1 and stays here for position 4.
 */
package adam.bhol.paging;

import adam.bhol.ArticleActivity;
import adam.bhol.BHOLActivity;
import adam.bhol.BholApplication;
import adam.bhol.FlashActivity;
import adam.bhol.R;
import adam.bhol.model.Flash;
import adam.bhol.renderers.FlashAdapter;
import adam.bhol.renderers.NavigationAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * The news screen: the items of the site's news feed; a tap opens the item, an article in
 * ArticleActivity and a flash in FlashActivity.
 */
public class FlashDisplayer extends BholApplication {
  static final String FEED = "https://www.bhol.co.il/rss/news.xml";

  /**
   * Created during onCreate on the main thread, so handleMessage runs there and may touch views.
   */
  private Handler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    title.setText("חדשות");

    final ListView list = new ListView(this);
    // The wait view stays until the handler swaps in the list.
    container.addView(new WaitView(this));

    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        @SuppressWarnings("unchecked")
        final List<Flash> items = (List<Flash>) msg.obj;
        // The click listener captures this same items list, so positions in the list and in items
        // match.
        list.setAdapter(new FlashAdapter(FlashDisplayer.this, R.layout.flash, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Flash item = items.get(position);
            // An article opens in the article screen, by the manifest's rule for links.
            Intent intent = new Intent(FlashDisplayer.this, Uri.parse(item.link).getPath().startsWith("/news/article/") ? ArticleActivity.class : FlashActivity.class);
            intent.putExtra("link", item.link);
            intent.putExtra("title", item.title);
            startActivity(intent);
          }
        });
        // Removing everything clears the wait view that onCreate added.
        container.removeAllViews();
        container.addView(list);
      }
    };

    // Parsing the feed involves network access, which is why it runs off the UI thread; only the
    // result crosses back, through the handler.
    new Thread() {
      @Override
      public void run() {
        Message msg = new Message();
        msg.obj = BholUtil.parseArticles(FEED);
        handler.sendMessage(msg);
      }
    }.start();
  }

  @Override
  protected void initActionBar() {
    // The adapter gets no items here, only the text it shows by default.
    adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
    adapter.setDefaultText("חדשות");
    getSupportActionBar().setListNavigationCallbacks(adapter, this);
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Position 4 is this screen.
    switch (itemPosition) {
      case 1:
        startActivity(new Intent(this, BHOLActivity.class));
        return true;
      // Selecting this screen again does nothing but still counts as handled.
      case 4:
        return true;
      default:
        return super.onNavigationItemSelected(itemPosition, itemId);
    }
  }
}
