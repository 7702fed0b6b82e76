/*
 * Shows one news article. onCreate takes the link from the intent's data or extras, shows a
 * WaitView, and fetchArticle downloads the page on a background thread. That thread posts the HTML
 * and page title to a handler on the UI thread. The handler cuts the article block out with
 * parseArticle, wraps it in right-to-left markup with CSS chosen by switchColor2, and loads it
 * into a WebView that replaces the wait view. Each touch on the WebView records its hit test, so a
 * long press on an image can offer to open it. The options menu shares or copies the link, and
 * position 1 of the action bar list opens the forums screen.
 */
package adam.bhol;

import adam.bhol.renderers.NavigationAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class ArticleActivity extends BholApplication {

	/**
	 * Set on every touch of the WebView before the gesture detector sees the event, so onLongPress
	 * and the dialog click read the target under the finger.
	 */
	private WebView.HitTestResult hitTest;
	
	private String id;
	private String link;
	private String html;
	
	private Handler handler;	
	
	private static Pattern titlePattern = Pattern.compile("<h1 itemprop=\"name\".*?</h1>", Pattern.DOTALL);
	private static Pattern descPattern = Pattern.compile("<h2 itemprop=\"description\".*?</h2>", Pattern.DOTALL);
	private static Pattern authorPattern = Pattern.compile("<td itemprop=\"author\".*?</td>", Pattern.DOTALL);
	private static Pattern datePattern = Pattern.compile("<td itemprop=\"datePublished\".*?</td>", Pattern.DOTALL);
	private static Pattern imagePattern = Pattern.compile("<div style=\"float: left;.*?<div itemprop=\"image\".*?</div>.*?</div>", Pattern.DOTALL);
	private static Pattern bodyPattern = Pattern.compile("<p itemprop=\"articleBody\".*?</p>", Pattern.DOTALL);
	/**
	 * Captures four groups in order: the article header, the date em, the figure and the text div.
	 * DOTALL lets each lazy .*? run across line breaks.
	 */
	private static Pattern articlePattern = Pattern.compile("(<header class=.article.*?</header>).*?(<em class=.date.>.*?</em>).*?(<figure.*?</figure>).*?(<div class=.text.html.*?</div>)", Pattern.DOTALL);
	/**
	 * Same as articlePattern for pages without a figure, so it yields three groups: header, date
	 * and text div.
	 */
	private static Pattern articleWithoutFigurePattern = Pattern.compile("(<header class=.article.*?</header>).*?(<em class=.date.>.*?</em>).*?(<div class=.text.html.*?</div>)", Pattern.DOTALL);
	private static Pattern flashPattern = Pattern.compile("(<article.*?</article>)", Pattern.DOTALL);
	
	/**
	 * Opens a right-to-left, full-width table cell that parseArticle and legacyParseArticle put
	 * before the cut-out article; suffix closes it.
	 */
	final static String prefix = "<table dir='rtl' border='0' width='100%' cellpadding='0' cellspacing='0'><tbody><tr><td style='" +
			"padding-bottom: 10px; " +
			"vertical-align: top; " +
			"margin: 0;' align='right'>";
	final static String suffix ="</td></tr></table>";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs only on Honeycomb and later, and only when hideVideo2 has been turned off; its
		// default of true skips this step.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideVideo2", true)){			
			// enable hardware acceleration (needed for video)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		super.onCreate(savedInstanceState);
		
		// A data URI wins over the "link" extra. On that path there is no "title" extra, and the
		// handler shows the title found on the page.
		if(getIntent().getData() != null){
			link = getIntent().getData().toString();
		}
		else{
			link = getIntent().getStringExtra("link");
			title.setText(getIntent().getStringExtra("title"));
		}
		final WebView webView = new WebView(this);
	
		webView.setWebChromeClient(new WebChromeClient());
		
		// size is needed
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The same hideVideo2 switch turns on JavaScript and plugins, so embedded players run only
		// when videos are not hidden.
		if(!prefs.getBoolean("hideVideo2", true)){			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);		
		}
		
		// The wait view stays until the handler clears the container. If the article is not found,
		// it is removed and nothing replaces it.
		container.addView(new WaitView(this));
		
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views.
		// It must be assigned before fetchArticle starts the thread that posts to it.
		handler = new Handler()
		{
			@Override			
			public void handleMessage(Message msg)			
			{		
				container.removeAllViews();
				if(getIntent().getStringExtra("title") == null) title.setText(msg.getData().getString("title"));
				// Shadows the html field. It is null both when the download returned nothing and
				// when the article markers are missing.
				String html = parseArticle((String)msg.obj);
				
				// The container was already emptied above, so on this path the screen stays blank
				// and only the toast appears.
				if(html == null){
					Toast.makeText(ArticleActivity.this, "הכתבה לא נמצאה", Toast.LENGTH_SHORT).show();
					return;
				}
				
				StringBuilder builder = new StringBuilder(100000);

				// The style block is left open here so the dark-mode rule can be added; the
				// closing tag is appended below.
				String style = "<style type='text/css'>" +
						".ash2{font-weight: bold;} " +
						"img {max-width: 100% !important;height:auto !important;} " + 
						".WdateClock{color: #FFFFFF !important;} " +
						"div,p,span,a,table {max-width: 100%;}" +
						"body{padding: 5px;}";

				// switchColor2 defaults to true (light). When it is off, every element gets white
				// text on a transparent background, and the black WebView background set below
				// shows through.
				if(!prefs.getBoolean("switchColor2", true)){
					style += "*{color: #FFFFFF !important;background-color: transparent;}";
				}

				// add some style
				builder.append("<html><body dir='rtl'>").append(style).append("</style>");		
				builder.append(html).append("</td></tr></table>");
				
				// The site base URL lets relative image and link paths in the cut-out markup
				// resolve as they would on the site.
				webView.loadDataWithBaseURL("https://www.bhol.co.il/", builder.toString(), "text/html", "UTF-8", null);

				webView.setBackgroundColor(getResources().getColor(prefs.getBoolean("switchColor2", true) ? R.color.white : R.color.black));

				container.addView(webView);

			}
		};

		// detect long click
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{			
			@Override			
			public void onLongPress(MotionEvent e)			
			{				
				// Only image hits get the menu. A long press on anything else goes to
				// SimpleOnGestureListener's empty default.
				if(hitTest != null && (hitTest.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTest.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
					CharSequence[] menuItems = {"הצג תמונה"};
					builder.setItems(menuItems, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// For these hit types getExtra holds the image source URL; the null
							// check skips the intent when the WebView reported none.
							String url = hitTest.getExtra();
							if (url != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						}
					});

					builder.create().show();
				}
				else{
					
					super.onLongPress(e);
				}
			}
		});
		
		webView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
										
				// keep hit target
				hitTest = webView.getHitTestResult();
				// Returning the detector's result lets the WebView's own touch handling still run
				// whenever the detector does not consume the event.
				return detector.onTouchEvent(event);				
			}		
		});
		
		title.setText(getIntent().getStringExtra("title"));
		fetchArticle(link);
	}
	
	/**
	 * Cuts from the article_content div up to, but not including, the article_tags div. Example:
	 * markers at 500 and 4200 give characters 500 to 4199, wrapped in prefix and suffix. A missing
	 * marker, or tags before content, gives null.
	 */
	private String parseArticle(String html){
		
		if(html == null)
			return null;
		
		int start = html.indexOf("<div id=\"article_content\">");
		int end = html.indexOf("<div id=\"article_tags\"");
		
		// article not found in page
		if(start < 0 || end < start)
			return null;
		
		html = html.substring(start, end);
		return prefix + html + suffix;
	}
	
	/**
	 * Cuts from the main title heading to the iframeabroud div. If either marker is missing,
	 * substring throws and null is returned. Left floats are then dropped and three-digit widths
	 * become 100%: width="675" becomes width="100%" and width: 675px; becomes width:100%;. Widths
	 * with other digit counts stay as they are.
	 */
	private String legacyParseArticle(String html){
		
		try{
			int start = html.indexOf("<h1 itemprop=\"name\" class=\"mainTitle\"");
			int end = html.indexOf("<div  id=\"iframeabroud", start);
			
			html = html.substring(start, end);		
			html = prefix + html + suffix;
		}
		catch(Exception e){
			return null;
		}
			
		return ("<br>" +
				html.trim()
				.replace("float: left; ", "")
				.replaceAll("width=\"\\d{3,3}\"", "width=\"100%\"")
				.replaceAll("width:( )?\\d{3,3}px;", "width:100%;")); // replace fixed width (ex. width: 675px;')
	}
	
	/**
	 * Downloads on a new thread so the UI thread is not blocked. The page and its title travel
	 * back in one Message, and a null page is handled by parseArticle.
	 */
	private void fetchArticle(final String url) {

		Thread thread = new Thread() {
			@Override
			public synchronized void run() {

				String html = BholUtil.getPage(url, null, "UTF-8");
				// send message to the handler
				Message msg = new Message();
				msg.obj = html;
				// The title is read here on the worker thread, so the handler only has to set it
				// when no title extra was passed.
				msg.getData().putString("title", BholUtil.getArticleTitle(html));
				
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}
	
	@Override
	protected void initActionBar(){
			
			adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
            adapter.setDefaultText("חדשות");			
			// This activity is the navigation listener, so selections arrive in
			// onNavigationItemSelected below.
			getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId){
		
		// Position 1 opens the forums list in BHOLActivity. Position 4 is swallowed without
		// action. Every other position goes to the superclass, and the cases handled here return
		// true.
		switch(itemPosition){
			
			case 1:
				startActivity(new Intent(this, BHOLActivity.class));
				break;
			case 4:
				break; // ignore for now
			default:
				return super.onNavigationItemSelected(itemPosition, itemId);
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    MenuInflater inflater = getMenuInflater();
	    // Adds the share and copy-link items handled in onOptionsItemSelected, then lets the
	    // superclass add to the same menu.
	    inflater.inflate(R.menu.news_menu, menu);
	    super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch(item.getItemId()){

			case R.id.share:
				share();
				break;
			case R.id.copy_link:
				// Copies the link resolved in onCreate, which is the data URI when one was given.
				BholUtil.copyToClipboard(this, link, "Article Link");
				Toast.makeText(this, "הקישור לכתבה הועתק!", Toast.LENGTH_SHORT).show();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	public void share(){

		Resources res = getResources();
		// The shared text is the shown title, the article link, a line about the app and its store
		// page, separated by blank lines.
		String linkText = title.getText() + "\n\n" + link + 
				"\n\n" + "נשלח מאפליקציית בחדרי חרדים" + "\n" +
				"https://play.google.com/store/apps/details?id=adam.bhol";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.shareArticle));
		intent.putExtra(Intent.EXTRA_TEXT, linkText);
		startActivity(Intent.createChooser(intent, res.getString(R.string.share)));
	}
}
