/*
 * Renders each forum reply as its own WebView loaded from a built HTML string, and turns touches
 * on those views into menus. getView builds a WebView once per position through populateRow and
 * caches it, so later calls return the same view. The touch listener stores the touched position
 * and hit-test result in shared fields before passing the event to one GestureDetector. The
 * detector's double-tap and long-press callbacks read those fields to open the reply menu or an
 * image menu.
 */
package adam.bhol.renderers;

import adam.bhol.R;
import adam.bhol.model.Reply;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.util.BholUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import java.security.cert.X509Certificate;
import java.util.List;

public class ReplyAdapter extends ArrayAdapter<Reply> {
	/**
	 * convertView is ignored because each position keeps one cached WebView, so position must be
	 * below the list size the constructor saw.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Reply replyModel = replies.get(position);

		WebView replyRow;

		if (webviews[position] == null) {
			WebView row = new WebView(getContext());
			replyRow = row;

			// Script and plugins are enabled only when hideVideo2 is stored as false; its default
			// is true.
			if(!PreferenceManager.getDefaultSharedPreferences(ReplyAdapter.this.parent).getBoolean("hideVideo2", true)) {
				replyRow.getSettings().setJavaScriptEnabled(true);
				replyRow.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			replyRow.setWebChromeClient(new WebChromeClient());
			replyRow.setWebViewClient(new WebViewClient(){

				// Each link is handed to an outside ACTION_VIEW activity and true is returned, so
				// the WebView never navigates; an exception while starting it is caught and the
				// tap does nothing.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(intent);
					}
					catch (Exception e)
					{
					}
					return true;
				}

				// Loading proceeds only if the certificate converts to X509 and
				// BholUtil.verifyCert returns without throwing; otherwise the base client's
				// handling runs.
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

					X509Certificate certificate = BholUtil.getX509Certificate(error.getCertificate());
					if (certificate != null) {
						try {
							BholUtil.verifyCert(certificate);
							handler.proceed();
						} catch (Exception e) {
							super.onReceivedSslError(view, handler, error);
							e.printStackTrace();
						}
					} else {
						super.onReceivedSslError(view, handler, error);
					}
				}
			});
			replyRow.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The tag set at creation is the adapter position; saving it and the hit test
					// here tells the shared detector's callbacks which reply and which element
					// were touched.
					ReplyAdapter.this.position = (Integer) row.getTag();
					ReplyAdapter.this.hitTest = row.getHitTestResult();
					return detector.onTouchEvent(event);
				}
			});

			populateRow(replyRow, replyModel);
			replyRow.setTag(position);

			webviews[position] = replyRow;

		} else {
			replyRow = webviews[position];
		}

		return replyRow;
	}

	/**
	 * Builds a header bar with an icon chosen from the sex field, the user name and the send time,
	 * then the subject and the rewritten reply. Reply values are appended without escaping, so
	 * they render as markup.
	 */
	private void populateRow(WebView webView, Reply replyModel) {
		StringBuilder displayStr = new StringBuilder();
		displayStr.append("<html><body>");
		displayStr.append("<style type='text/css'>img {max-width: 100%;height:auto !important;} div,p,span,a,table {max-width: 100%;}</style>");

		if(!switchColors){
			displayStr.append("<style type='text/css'>a.app-signature, a.version_5_2 {color: #FF1493 !important;} a {color: #1E90FF !important;}html, body{padding: 0px;padding-bottom:5 px;}" +
					"*{color: #FFFFFF !important;background-color: transparent !important;}</style>");
		} else {
			displayStr.append("<style type='text/css'>a.app-signature, a.version_5_2 {color: #FF1493 !important;} html, body{padding: 0px;padding-bottom:5 px;}" +
					"*{background-color: transparent !important;}</style>");
		}

		displayStr.append("<div style='width: 100%; height: 23px; "
				+"background-color: #B0C4DE !important;" +
				" text-align: right;' dir='rtl'>");
		displayStr.append("<img style='margin-top: 2px;margin-left: 5px;' src='");
		displayStr.append(replyModel.sex.contains("girl.gif") ? "https://bhol.co.il/bhol2017/2022219_19265322474_png.png" : "https://bhol.co.il/bhol2017/2022219_1927486745_png.png");
		displayStr.append("'><span style='font-weight: bold; font-family: serif; color: #000033 !important;");
		displayStr.append("background-color: #B0C4DE !important;");
		displayStr.append("'>");
		displayStr.append(replyModel.userName);
		displayStr.append("</span><span style='font-size: 12; float: left; padding: 5 0 0 2; color: #000033 !important;");
		displayStr.append("background-color: #B0C4DE !important;");
		displayStr.append("'>");
		displayStr.append(replyModel.sent);
		if(!switchColors)
		displayStr.append("</span></div><div dir='rtl' style='width: 100%;padding-right: 3px;'>");
		else displayStr.append("</span></div><div dir='rtl' style='width: 100%; background-color: #F0F8FF; padding-right: 3px;'>");

		// With the default fontSize of 3, the subject uses font size 4 and the body uses size 3.
		displayStr.append("<b><u><font size='" + (fontSize + 1) + "'>");
		displayStr.append(replyModel.subject);
		displayStr.append("</font></u></b><br><br>");
		displayStr.append("<font size='" + fontSize + "'>");
		String reply = replyModel.reply;
		// Appends a watch link after each video embed. Group 1 keeps the attributes before src,
		// group 2 holds the id up to the first question mark, and group 3 the rest up to the
		// closing tag. For a src ending in /v/abc?fs=1, group 2 is abc and the link points to
		// watch?v=abc. The dot does not match line breaks, so an embed split across lines stays
		// unchanged.
		reply = reply.replaceAll("<embed(.*?)src=.https://www.youtube.com/v/(.*?)\\?(.*?)</embed>",
				"<embed$1src=\"https://www.youtube.com/v/$2\\?$3</embed>" +
						"<br><a href='https://www.youtube.com/watch?v=$2' style='color: #0000FF;'>קישור לוידאו</a><br>");

		// Image paths, whether relative or under another host's upload folder, are made absolute
		// on the cache host.
		reply = reply.replaceAll("<img src=\"upload0708/", "<img src=\"https://cache.bhol.co.il/upload0708/");
		reply = reply.replaceAll("<img src=\"https://www.hydepark.co.il/upload0708/", "<img src=\"https://cache.bhol.co.il/upload0708/");

		displayStr.append(reply);

		displayStr.append("</font></body></html>");

		webView.loadDataWithBaseURL("https://www.bhol.co.il/forums/", displayStr.toString(), "text/html", "UTF-8", null);

		// Reads switchColor2 fresh instead of using the cached switchColors. The background is
		// white or black when listBackground is on, and transparent otherwise.
		if(PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("listBackground",false)){
			webView.setBackgroundColor(parent.getResources().getColor(
					PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("switchColor2", true)?
					R.color.white	: R.color.black));
		} else {
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * The context must be a TopicDisplayer, because it is cast and kept for menu actions; the view
	 * cache is sized to the list here.
	 */
	public ReplyAdapter(Context context, int textViewResourceId, List<Reply> replyList, boolean moderator) {
		super(context, textViewResourceId, replyList);
        parent = (TopicDisplayer)getContext();
		replies = replyList;
		this.moderator = moderator;
		webviews = new WebView[replyList.size()];
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// This fires for the down, the moves and the up of the second tap. Acting only on up
			// opens the menu once, for the position the touch listener last stored.
			@Override public boolean onDoubleTapEvent(MotionEvent e) {
				if(e.getAction() != MotionEvent.ACTION_UP) return true;
				showContextMenu(replies.get(position));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Only an image hit shows a one-entry dialog, which opens the getExtra URL in an
				// outside viewer; other long presses get the default handling.
				if (hitTest != null && (hitTest.getType() == WebView.HitTestResult.IMAGE_TYPE ||
						hitTest.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("switchColor2", true))
						builder.setInverseBackgroundForced(true);

					builder.setItems(new CharSequence[]{"הצג תמונה"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = hitTest.getExtra();
							if (url != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								ReplyAdapter.this.parent.startActivity(intent);
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					super.onLongPress(e);
				}
			}
		});

		fontSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("fontSize", "3"));
		switchColors = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("switchColor2",true);
	}

	protected void showContextMenu(final Reply reply) {
		CharSequence[] menu;
		// Moderators and the reply's author, matched against the stored USER_NAME, get seven
		// entries, and others get the first five. The chosen index goes straight to doMenuAction,
		// so entries keep the same order in both lists, and indices 5 and 6 only occur in the
		// longer one.
		if (moderator || reply.userName.equals(PreferenceManager.getDefaultSharedPreferences(parent).getString("USER_NAME", ""))) {
			menu = new CharSequence[]{
					"שלח הודעה ל" + reply.userName,
					"הפרופיל של " + reply.userName,
					"הצג הודעות משתמש",
					"סנן משתמש זה",
					"צטט הודעה",
					"תקן הודעה",
					"מחק הודעה",
			};
		} else {
			menu = new CharSequence[]{
					"שלח הודעה ל" + reply.userName,
					"הפרופיל של " + reply.userName,
					"הצג הודעות משתמש",
					"סנן משתמש זה",
					"צטט הודעה"
			};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("switchColor2", true))
			builder.setInverseBackgroundForced(true);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				parent.doMenuAction(which, reply);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private List<Reply> replies;
	private WebView[] webviews;
	private int fontSize = 3;
	/**
	 * Written by the touch listener just before each event reaches detector, and read by its
	 * callbacks.
	 */
	private int position;
	private WebView.HitTestResult hitTest;
	private GestureDetector detector;
    private boolean moderator;
    private TopicDisplayer parent;
	private boolean switchColors;
}
