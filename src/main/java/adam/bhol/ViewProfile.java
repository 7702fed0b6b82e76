/*
 * Shows a user's profile card. loadData fetches the page at the intent's data Uri on a worker
 * thread. It extracts the card fragment and the username with BholUtil and posts both in one
 * Message. The Handler then sets the title, wraps the fragment in prefix and postfix with optional
 * dark-scheme styling, and replaces the WaitView with the WebView.
 */
package adam.bhol;

import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.security.cert.X509Certificate;

public class ViewProfile extends BholApplication {
	/**
	 * The stylesheet path is relative, so it resolves against the base URL given to
	 * loadDataWithBaseURL, to forums/templates/style.css.
	 */
	private static final String prefix = "<html><head><link type='text/css' rel='Stylesheet' href='templates/style.css' /></head><body><br><div dir='rtl' style='width: 100%;'>";
	private static final String postfix = "</td></tr></table></div></body></html>";

	WebView webView;
	Handler handler;
	

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
    	layout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
		
		webView=new WebView(this);
		webView.setWebViewClient(new WebViewClient(){
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        X509Certificate serverCert=BholUtil.getX509Certificate(error.getCertificate());
		               
		        // Proceed only if the certificate passes the app's own verification.
		            if (serverCert!=null)
		            	try {
		            		BholUtil.verifyCert(serverCert);
		            		handler.proceed();
		            		}
		            	catch ( Exception e) {
		            		super.onReceivedSslError(view, handler, error);
		            		e.printStackTrace();
		            	}
		            else
		            	super.onReceivedSslError(view, handler, error);
		    }
		});
		webView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
		
		layout.addView(new WaitView(this));
		
		container.addView(layout);
		
		handler = new Handler() {
			@Override
			public void handleMessage (Message msg) {
				// A "user" extra supplied by the caller takes priority over the username parsed
				// from the page.
				if(getIntent().getStringExtra("user")!=null)
					setBholTitle("הפרופיל של "+getIntent().getStringExtra("user"));
				else setBholTitle("הפרופיל של "+msg.getData().getString("username"));
				StringBuilder html = new StringBuilder();
				html.append(prefix);
				if(!prefs.getBoolean("switchColor2", true))
					html.append("<style type='text/css'>a {color: #1E90FF !important;}*{background-color: transparent !important;color: #FFFFFF !important}</style>");
				// Single-quoted upload paths are pointed at the CDN, so 'upload/a.jpg' and
				// '../Upload/a.jpg' both become the CDN address followed by /upload/a.jpg;
				// double-quoted attributes are left unchanged.
				html.append(msg.obj.toString().replaceAll("'(\\.\\./)?[uU]pload","'https://cbfc24.s1.cdn.co.il/upload")).append(postfix);
				webView.loadDataWithBaseURL("https://www.bhol.co.il/forums/", html.toString(), "text/html", "UTF-8", null);
				webView.setBackgroundColor(Color.TRANSPARENT);
				// The WebView replaces the WaitView inside the same layout that was added to the
				// container.
				layout.removeAllViews();
				layout.addView(webView);
			}
		};
		// Runs after handler is assigned, because the worker thread posts to it.
		loadData();
		
	}

	
	private void loadData () {
		Thread t = new Thread() {
			@Override
			public synchronized void run () {
				Message msg = new Message();
				// An empty cookie is passed, so the page is requested without the session cookie
				// used elsewhere.
				String html = BholUtil.getPage(getIntent().getData().toString(), "");
				msg.obj = BholUtil.parseUsercard(html);
				// The username goes in the Message's Bundle and the card in obj, so the handler
				// reads each from a different place.
				msg.getData().putString("username", BholUtil.getUsername(html));
				handler.sendMessage(msg);

			}
		};
		t.start();
	}

}
