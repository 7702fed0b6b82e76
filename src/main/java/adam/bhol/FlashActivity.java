/*
 * Shows one news flash: a background thread downloads the page, cuts out the article body, wraps
 * it in right-to-left HTML and posts it to a Handler. The Handler styles the markup by colour
 * preference and swaps the waiting view for a WebView. The link field is shared by the fetch, the
 * copy-link menu item and share. The handler must exist before fetchArticle starts the thread,
 * which reads it.
 */
package adam.bhol;

import adam.bhol.renderers.NavigationAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public class FlashActivity extends BholApplication {
	
	private Handler handler;
	private String link;
	private String html;
	/**
	 * "@@@" is replaced by the extracted fragment, which begins with the article_content opening
	 * tag; the wrapper supplies one closing div after it.
	 */
	private static final String htmlWrapper = "<html>" +
			"<head><style>html{direction: rtl;} img{max-width:100%;}</style></head>" +
			"<body>" +
			"@@@" +
			"</div>" +
			"</body>";

	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// When opened from a link, the URL comes from the intent data and the handler shows the
		// title found on the page. Otherwise it comes from the "link" extra, along with a "title" extra.
		if (getIntent().getData() != null) {
			link = getIntent().getData().toString();
		} else {
			link = getIntent().getStringExtra("link");
			title.setText(getIntent().getStringExtra("title"));
		}

		final WebView webView = new WebView(this);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The wait view stays until handleMessage clears the container; if the fetch fails, it is
		// never replaced.
		container.addView(new WaitView(this));

		// Created on the main thread with no looper argument, so handleMessage runs on the UI
		// thread and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				html = msg.obj.toString();
				if (getIntent().getStringExtra("title") == null) title.setText(msg.getData().getString("title"));
				// With switchColor2 false, every element gets a transparent background and white
				// text; by default (true) the background is white. Either way, width="<digits>"
				// attributes are removed, and the base URL lets relative links resolve against the
				// site.
				if (!prefs.getBoolean("switchColor2", true)) {
					webView.loadDataWithBaseURL("https://www.bhol.co.il/", html.replace("</head>",  "<style>*{background-color: transparent;color: #FFFFFF !important;}" +
							"body{padding: 5px;}" +
							"</style></head>").replaceAll("width=\"\\d*\"",""),"text/html", "UTF-8", null);
				} else {
					webView.loadDataWithBaseURL("https://www.bhol.co.il/", html.replace("</head>",  "<style>*{background-color: #FFFFFF;}" +
							"body{padding: 5px;}" +
							"</style></head>").replaceAll("width=\"\\d*\"",""),"text/html", "UTF-8", null);
				}
				// "listBackground" gives a solid white or black background; otherwise Color.TRANSPARENT
				// makes it fully transparent.
				if (prefs.getBoolean("listBackground", false))webView.setBackgroundColor(getResources().getColor(prefs.getBoolean("switchColor2", true) ? R.color.white : R.color.black));
				else webView.setBackgroundColor(Color.TRANSPARENT);
				// Removing all views drops the wait view before the WebView is added.
				container.removeAllViews();
				container.addView(webView);
			}
		};

		// Runs after the handler is assigned, since the thread reads the field when it sends its
		// message.
		fetchArticle(link);

	}

	private void fetchArticle(final String link) {
		new Thread() {
			@Override
			synchronized public void run() {
				String html = BholUtil.getPage(link,null,"UTF-8");
				// Keeps the text from the article_content div up to the article_tags div. If
				// either marker is absent, as on an empty page from a failed fetch, indexOf returns
				// -1 and substring throws; the thread then ends, so no message reaches the handler.
				try {
					html = htmlWrapper.replace("@@@",html.substring(html.indexOf("<div id=\"article_content\">"),html.indexOf("<div id=\"article_tags\"")));
				} catch (StringIndexOutOfBoundsException e) {
					return;
				}
				Message msg = new Message();
				// The single-URL replace runs first; the general "_off.gif.ashx" rewrite after it
				// would otherwise alter that URL so it no longer matched.
				msg.obj = html.replace("https://cache.bhol.co.il/images/letters/2_off.gif.ashx","https://cbfc24.s1.cdn.co.il/upload0708/56277DF888274188A2E9DFDAF185ADD1.gif").replaceAll("_off.gif.ashx","_off.gif");
				// The title is computed from the wrapped fragment, not the full downloaded page.
				// getData creates the message's bundle if it has none.
				msg.getData().putString("title", BholUtil.getFlashTitle(html));
				handler.sendMessage(msg);
			}
		}.start();
	}

	protected void initActionBar() {
		adapter = new NavigationAdapter(this,R.layout.action_bar_spiner_item, null);
		adapter.setDefaultText("חדשות");
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		switch (itemPosition) {
			case 1:
				startActivity(new Intent(FlashActivity.this, BHOLActivity.class));
				return true;
			case 4:
				return true;
		}
		return super.onNavigationItemSelected(itemPosition,itemId);
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.news_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:
				share();
				return true;
			case R.id.copy_link:
				// Copies the same link the page was loaded from, either the intent data or the
				// "link" extra.
				BholUtil.copyToClipboard(this, link, "Flash Info Link");
				Toast.makeText(this, "הקישור למבזק הועתק!", Toast.LENGTH_SHORT).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void share() {
		Resources res = getResources();
		// The shared text is the title shown on screen, then the link, then a fixed footer; until
		// the handler sets the title, it may be empty or the extra's value.
		String shareBody = title.getText() + "\n\n" + 	link + "\n\nנשלח מאפליקציית בחדרי חרדים\n" +
				"https://play.google.com/store/apps/details?id=adam.bhol";
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.shareFlash));
		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(intent, res.getString(R.string.share)));
	}

}
