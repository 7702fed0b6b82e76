/*
 * Lets a logged-in user write and post a forum message: a new message, a reply that quotes an
 * earlier message, or a message to a forum's admins when a forum id is passed in. onCreate builds
 * the message, preview and optional quote tabs, then starts a background fetch of the verification
 * image, which a Handler shows on the UI thread. Toolbar buttons and dialogs edit the message text
 * through surroundMessageWithTag and placeAtSelection, and both rely on the selection that onClick
 * saves first. send builds a multipart body by hand with createFormPart, posts it on a worker
 * thread and then closes the screen.
 */
package adam.bhol;

import adam.bhol.renderers.ColorPickerAdapter;
import adam.bhol.renderers.SmileyAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.Smileys;
import adam.bhol.util.WaitView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class PostMessageActivity extends TabActivity implements View.OnClickListener
{
	/**
	 * Request code for UploadActivity2; onActivityResult matches it to read back the uploaded
	 * image's address.
	 */
	private static final int UPLOAD_IMAGE = 1;
	
	/**
	 * Dialog ids for showDialog, handled in onCreateDialog; the dialogs call removeDialog once
	 * used, so the next showDialog builds them again with empty fields.
	 */
	private static final int ADD_IMAGE_DIALOG = 1;
	private static final int ADD_LINK_DIALOG = 2;
	private static final int ADD_SMILEY_DIALOG = 3;
	private static final int ADD_YOUTUBE_DIALOG = 4;
	private static final int SET_FONT_COLOR = 5;
	/**
	 * Opens each part in createFormPart, and with two trailing dashes closes the whole body in
	 * send.
	 */
	private static final String BOUNDARY = "yyyyyyyyyy";
	
	private EditText subject;
	private EditText message;
	/**
	 * Holds the quoted message's HTML, which the user can edit in the quote tab; it is hidden when
	 * no html extra was passed.
	 */
	private EditText messageHTML;
	private EditText code;
	private TabHost host;
	private WebView preview;
	private WebView capcha;
	private Handler handler;
	private View progress;
	/**
	 * Selection of message saved on each toolbar click; dialog callbacks run later and work on
	 * this saved range, and placeAtSelection moves it past each insert.
	 */
	private int storedStart;
	private int storedEnd;
	/**
	 * Quoted HTML from the intent, rewritten in onCreate; null means nothing is quoted, which also
	 * drops the quote tab and sends no quote.
	 */
	private String html;
	private SharedPreferences prefs;
	/**
	 * Static, but replaced on each onCreate from the stored user name; the smiley dialog lists its
	 * keys and maps a picked key to its icon value.
	 */
	private static Smileys smileys;
	private boolean toAdmin;
	/**
	 * From the switchColor2 preference (default true); picks the light theme here and the
	 * preview's style in updateWebView.
	 */
	private boolean switchColors;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		smileys = new Smileys(prefs.getString("USER_NAME", ""));
		switchColors = prefs.getBoolean("switchColor2", true);
		// The theme is set before super.onCreate and setContentView so the inflated views use it.
		if(switchColors)
			setTheme(R.style.Theme_AppCompat_Light);
		super.onCreate(savedInstanceState);
		
		// When not logged in, the screen closes before setContentView, so every view field stays
		// null and no listeners are attached.
		if(!prefs.getBoolean("logged", false))
		{
			Toast.makeText(this, getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		html = getIntent().getStringExtra("html");
		// A non-null forum_id marks a message to admins: it locks the subject, sets toadmin and
		// fid in the post and may add a user link.
		String forumId = getIntent().getStringExtra("forum_id");
			Resources res = getResources();
			setContentView(R.layout.post);
			if(forumId != null)
				toAdmin = true;
			subject = (EditText)findViewById(R.id.subject);
			message = (EditText)findViewById(R.id.message);
			messageHTML = (EditText)findViewById(R.id.message2);
			preview = (WebView)findViewById(R.id.preview);
			// On an SSL error the preview proceeds only if a certificate can be extracted and
			// BholUtil.verifyCert returns without throwing; otherwise the default WebViewClient
			// handling applies.
			preview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
				    X509Certificate x509Certificate = BholUtil.getX509Certificate(error.getCertificate());
				    if(x509Certificate != null)
				    	try
						{
				    		BholUtil.verifyCert(x509Certificate);
				    		handler.proceed();
						}
						catch(Exception e)
						{
							super.onReceivedSslError(view, handler, error);
							e.printStackTrace();
						}
				    else
				    	super.onReceivedSslError(view, handler, error);
				}
			});
			progress = findViewById(R.id.progress);
			code = (EditText)findViewById(R.id.code);
			capcha = (WebView)findViewById(R.id.capcha);
			// Created on the UI thread, so handleMessage runs there; loadCapcha's thread sends one
			// message whose "image" entry is an img tag, or an empty string on failure, which
			// shows a toast instead.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if(msg.getData().getString("image").equals(""))
						Toast.makeText(PostMessageActivity.this, R.string.capchaProblem, Toast.LENGTH_LONG).show();
					else
						capcha.loadDataWithBaseURL("https://www.bhol.co.il/forums/", "<html><body><style type='text/css'>img {max-width: 100%;height:initial;}</style>" +
								msg.getData().getString("image") + "</body></html>", "text/html", "UTF-8", null);
				}
			};
			// Must come after the handler exists, since the fetch thread posts its result to it.
			loadCapcha();
			((ImageButton)findViewById(R.id.bold)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.italic)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.underline)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.strike)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.fontColor)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.smiley)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.image)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.uploadImage)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.link)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.youtube)).setOnClickListener(this);
			host = getTabHost();
			// The preview is rebuilt each time its tab is chosen, so it reflects the current
			// subject, message and quote; the progress toggles all run in this one UI-thread call.
			host.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					if(tabId.equals("preview"))
					{
						progress.setVisibility(View.VISIBLE);
						preview.setVisibility(View.GONE);
						updateWebView();
						progress.setVisibility(View.GONE);
						preview.setVisibility(View.VISIBLE);
					}
				}
			});
			// Hides layout parts not used on this screen and shows the verification image and its
			// code field.
			findViewById(R.id.subject2).setVisibility(View.GONE);
			findViewById(R.id.signature).setVisibility(View.GONE);
			findViewById(R.id.add_signature).setVisibility(View.GONE);
			findViewById(R.id.capcha).setVisibility(View.VISIBLE);
			findViewById(R.id.code).setVisibility(View.VISIBLE);
			// Tabs are added as preview, then quote when html was given, then message, which is
			// made current.
			TabHost.TabSpec spec = host.newTabSpec("preview");
			spec.setContent(R.id.tab2);
			spec.setIndicator(res.getString(R.string.preview));
			host.addTab(spec);
			if(html != null)
			{
				spec = host.newTabSpec("quote");
				spec.setContent(R.id.tab3);
				spec.setIndicator(res.getString(R.string.previous_messages));
				host.addTab(spec);
			}
			else
				messageHTML.setVisibility(View.GONE);
			spec = host.newTabSpec("message");
			spec.setContent(R.id.tab1);
			spec.setIndicator(res.getString(R.string.message));
			host.addTab(spec);
			host.setCurrentTabByTag("message");
			((Button)findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only subject and message must be non-empty; the verification code is not
					// checked before sending.
					if(subject.getText().length()==0)
						Toast.makeText(PostMessageActivity.this, R.string.subject_empty, Toast.LENGTH_SHORT).show();
					else if(message.getText().length()==0)
						Toast.makeText(PostMessageActivity.this, R.string.message_empty, Toast.LENGTH_SHORT).show();
					else
						send();
				}
			});
			if(html!=null)
			{
				// Keeps html from the first "<p ali" up to, not including, the last "</font>";
				// e.g. "x<p align=r>hi</p></font>" keeps "<p align=r>hi</p>". If either marker is
				// missing, html is shown as received.
				int quoteStart = html.indexOf("<p ali");
				int quoteEnd = html.lastIndexOf("</font>");
				StringBuilder sb = new StringBuilder();
				if(quoteStart != -1 && quoteEnd != -1)
				{
					// Prefixes a rule and a left-aligned line with the author and time, then
					// removes version links and turns rtl style attributes into right alignment.
					html = sb.append("<hr /><div align=\"left\">").append(getIntent().getStringExtra("username")).append(" (\u05ea\u05d0\u05e8\u05d9\u05da: ").append(getIntent().getStringExtra("time")).append(")</div>").append(html.substring(quoteStart, quoteEnd)).append('\n').toString();
					html = html.replaceAll("<a class=\"version_.*?</a>", "");
					html = html.replaceAll("style=\"direction: rtl\"", "align=\"right\"");
				}
				messageHTML.setText(html);
			}
			// The title extra fills the subject, which stays editable only for messages not sent
			// to admins.
			subject.setText(getIntent().getStringExtra("title"));
			if(toAdmin)
			{
				subject.setEnabled(false);
			}
	}
	
	/**
	 * Fetches the post form page with the session cookie on a new thread and cuts from the tag
	 * starting with "<img src=\"CreateGPcode" up to "alt", then closes the tag with "/>". A
	 * missing marker makes substring throw, which lands in the same empty-string path as a network
	 * failure.
	 */
	private void loadCapcha()
	{
		// The cookie is read once, on the calling thread, before the thread starts.
		final String cookie = BholUtil.getCookie();
		new Thread()
		{
			@Override
			public synchronized void run()
			{
				Message msg = new Message();
				try
				{
					String page = BholUtil.getPage("https://www.bhol.co.il/forums/msgbox_post.asp", cookie);
					int imgStart = page.indexOf("<img src=\"CreateGPcode");
					int altIndex = page.indexOf("alt", imgStart);
					msg.getData().putString("image", page.substring(imgStart,altIndex)+"/>");
				}
				catch(Exception e)
				{
					msg.getData().putString("image", "");
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Copies the text to the clipboard before anything is sent when copyMessages is on (default
	 * true), swaps the message tab for a WaitView, then posts on a worker thread that always ends
	 * by closing the screen.
	 */
	private void send()
	{
		if(prefs.getBoolean("copyMessages", true))
			BholUtil.copyToClipboard(this, message.getText().toString(), "Message Copy");
		// Only the tab's children are removed from the screen; the field references stay set and
		// the worker thread still reads them.
		ViewGroup vg = (ViewGroup)findViewById(R.id.tab1);
		vg.removeAllViews();
		vg.addView(new WaitView(this));
		final String cookie = BholUtil.getCookie();
		new Thread()
		{
			@Override
			public synchronized void run()
			{
				BufferedWriter writer = null;
				// Set when the post can't be sent or the site answers with an error status.
				boolean failed = false;
				StringBuilder sb = new StringBuilder();
				// The string concatenation turns a missing author extra into the text "null".
				sb.append(createFormPart("ToId", ""+getIntent().getStringExtra("author")));
				// A whole number from 10000 to 19999: Math.random() is in [0,1), so the sum is in
				// [10000,20000) before the cast.
				sb.append(createFormPart("rnd", ""+(int)(Math.random()*10000+10000)));
				sb.append(createFormPart("cookies", "yes"));
				sb.append(createFormPart("toadmin", toAdmin ? "1" : "0"));
				sb.append(createFormPart("Submit", ""));
				sb.append(createFormPart("reply_id", ""));
				sb.append(createFormPart("ftopicid", ""));
				// The code the user typed from the verification image.
				sb.append(createFormPart("vCode", code.getText().toString()));
				sb.append(createFormPart("OldEditor", "no"));
				sb.append(createFormPart("tempVar", ""));
				sb.append(createFormPart("UserName", prefs.getString("USER_NAME", "")));
				sb.append(createFormPart("Password", prefs.getString("PASSWORD", "")));
				sb.append(createFormPart("fid", toAdmin ? getIntent().getStringExtra("forum_id") : ""));
				sb.append(createFormPart("FileAuth", ""));
				// Asks to keep the outgoing message only when keepOutgoing is on and the message
				// is not to admins.
				if(prefs.getBoolean("keepOutgoing", false) && !toAdmin)
					sb.append(createFormPart("per", "yes"));
				sb.append(createFormPart("TopicSubject", subject.getText().toString()));
				sb.append(createFormPart("From", "Web"));
				// The message body goes in the field named "0". It is the typed text plus a
				// trailing newline, wrapped in a right-aligned paragraph, followed by the quote
				// tab's HTML, as the user left it, when a reply was opened.
				sb.append(createFormPart("0", "<p align=\"right\">" + BholUtil.createHtmlMessage(message.getText().toString() + '\n') + "</p>\n" + (html==null ? "" : messageHTML.getText().toString())));
				String addUserLink = "";
				// Admin messages get a user link only when more than three characters follow the
				// cookie's last "="; e.g. "...userid=12345;" gives length minus index 7, and the
				// id "12345" with the final character dropped.
				if(toAdmin)
					if(cookie.length()-cookie.lastIndexOf("=")>4)
						addUserLink = "<br><br><a href='https://www.bhol.co.il/forums/addUserAj.asp?userid="+cookie.substring(cookie.lastIndexOf("=")+1, cookie.length()-1)+"&forum="+getIntent().getStringExtra("forum_id")+"'>\u05e6\u05e8\u05e3 \u05d9\u05d5\u05d6\u05e8</a>";
				sb.append(addUserLink);
				// The closing delimiter ends the body; the user link, if any, sits right before
				// it.
				sb.append("--").append(BOUNDARY).append("--\r\n");
				try
				{
					URL url = new URL("https://forums.bhol.co.il/forums/msgbox_postprocess1.asp");
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					// Connect may take 15 seconds.
					connection.setConnectTimeout(15000);
					// The read timeout is short, so a slow reply just ends the drain. Other read
					// failures, such as an error status, count as a failed post.
					connection.setReadTimeout(2000);
					connection.setInstanceFollowRedirects(true);
					connection.setRequestProperty("User-Agent", "Firefox");
					connection.setRequestProperty("Cookie", cookie);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					connection.setRequestProperty("Content-Length", Integer.toString(sb.length()));
					// The body text is encoded as windows-1255 as it is written.
					writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),"windows-1255"));
					writer.write(sb.toString());
					writer.flush();
					writer.close();
					try
					{
						// The reply is read and thrown away; its content does not decide success,
						// only whether reading throws.
						InputStream is = connection.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						while(rd.readLine() != null);
						rd.close();
					}
					catch(Exception e){ failed = !(e instanceof SocketTimeoutException); }
					connection.disconnect();
				}
				catch(MalformedURLException e)
				{
					failed = true;
				}
				catch(IOException e)
				{
					failed = true;
				}
				finally
				{
					// Every path ends in finish, including failures to build the URL or connect. A
					// failure is told in a toast first.
					if(failed)
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(PostMessageActivity.this, R.string.send_failed, Toast.LENGTH_LONG).show();
							}
						});
					// finish runs on this worker thread whether closing the writer succeeds,
					// throws, or there was no writer.
					if(writer != null)
						try
						{
							writer.close();
							finish();
						}
						catch(IOException e)
						{
							finish();
						}
					else
						finish();
				}
			}
		}.start();
	}
	
	/**
	 * Builds one part: "--" and BOUNDARY, a Content-Disposition line with the name, a blank line,
	 * then the value and CRLF; e.g. name rnd and value 12345 yield a part whose body line is
	 * 12345.
	 */
	private StringBuilder createFormPart(String name, String value)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY);
		sb.append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"");
		sb.append("\r\n\r\n").append(value).append("\r\n");
		return sb;
	}
	
	@Override
	public void onClick(View v)
	{
		// Saved before the switch because the edit helpers and later dialog callbacks use these
		// values, not the live selection.
		storedStart = message.getSelectionStart();
		storedEnd = message.getSelectionEnd();
		Intent i;
		switch(v.getId())
		{
			case R.id.bold:
				surroundMessageWithTag("b");
				break;
			case R.id.italic:
				surroundMessageWithTag("i");
				break;
			case R.id.underline:
				surroundMessageWithTag("u");
				break;
			case R.id.strike:
				surroundMessageWithTag("s");
				break;
			case R.id.smiley:
				showDialog(ADD_SMILEY_DIALOG);
				break;
			case R.id.image:
				showDialog(ADD_IMAGE_DIALOG);
				break;
			case R.id.link:
				showDialog(ADD_LINK_DIALOG);
				break;
			case R.id.youtube:
				showDialog(ADD_YOUTUBE_DIALOG);
				break;
			case R.id.uploadImage:
				// The upload screen gets the user name; its result comes back in onActivityResult.
				i = new Intent(this, UploadActivity2.class);
				i.putExtra("username", prefs.getString("USER_NAME", ""));
				startActivityForResult(i, UPLOAD_IMAGE);
				break;
			case R.id.fontColor:
				showDialog(SET_FONT_COLOR);
				break;
			default:
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On success the "upload" extra becomes an img tag at the saved selection; other results
		// are ignored.
		if(requestCode == UPLOAD_IMAGE)
		{
			if(resultCode == RESULT_OK)
			{
				String upload = data.getStringExtra("upload");
				placeAtSelection("[img src='" + upload + "']");
			}
		}
	}
	
	/**
	 * Builds the dialog for a showDialog id; id is final so the listeners can remove the same
	 * dialog afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder;
		switch(id)
		{
			case ADD_IMAGE_DIALOG:
			{
				View v = li.inflate(R.layout.add_image, (ViewGroup)findViewById(R.id.addUrl_dialog));
				final EditText urlImage = (EditText)v.findViewById(R.id.image_url);
				return BholUtil.createCustomDialog(this, v, R.string.image, R.drawable.image, R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Empty input inserts nothing; otherwise the address goes through
							// encodeForbidden first.
							if(urlImage.getText().toString().length() != 0)
								placeAtSelection("[img src='" + BholUtil.encodeForbidden(urlImage.getText().toString()) + "']");
							removeDialog(id);
						}
					}, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(id);
						}
					});
			}
			case ADD_LINK_DIALOG:
			{
				View v = li.inflate(R.layout.add_url, (ViewGroup)findViewById(R.id.addUrl_dialog));
				final EditText url = (EditText)v.findViewById(R.id.url);
				final EditText urlText = (EditText)v.findViewById(R.id.urlText);
				// the chosen color button's text color becomes the link color
				View.OnClickListener colorListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The clicked color button's text color becomes the link text's color,
						// which the OK handler reads back.
						urlText.setTextColor(((Button)v).getTextColors().getDefaultColor());
					}
				};
				v.findViewById(R.id.blueLink).setOnClickListener(colorListener);
				v.findViewById(R.id.redLink).setOnClickListener(colorListener);
				v.findViewById(R.id.blackLink).setOnClickListener(colorListener);
				v.findViewById(R.id.whiteLink).setOnClickListener(colorListener);
				return BholUtil.createCustomDialog(this, v, R.string.link, R.drawable.link, R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both fields are required. The color is the ARGB hex with the first
							// two digits dropped, e.g. 0xFFFF0000 gives "ffff0000" and then
							// "ff0000"; only the link text goes through encodeForbidden.
							if(url.getText().toString().length() != 0 && urlText.getText().toString().length() != 0)
								placeAtSelection("[a href='" + url.getText().toString() + "' style='color: #" + Integer.toHexString(urlText.getCurrentTextColor()).substring(2) + ";']" + BholUtil.encodeForbidden(urlText.getText().toString()) + "[/a]");
							removeDialog(id);
						}
					}, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(id);
						}
					});
			}
			case ADD_SMILEY_DIALOG:
			{
				View v = li.inflate(R.layout.add_emoticon, (ViewGroup)findViewById(R.id.gridview));
				// Keys are copied into a list so adapter positions match them; the item at a
				// position is a key, looked up in smileys for the icon. The dialog stays open, so
				// several smileys can go in one after another.
				ArrayList<Integer> keys = new ArrayList<Integer>(smileys.keySet());
				((GridView)v.findViewById(R.id.gridview)).setAdapter(new SmileyAdapter(this, keys));
				((GridView)v.findViewById(R.id.gridview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
					{
						placeAtSelection("[smiley icon='" + smileys.get(adapter.getItemAtPosition(position)) + "']");
					}
				});
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					    removeDialog(ADD_SMILEY_DIALOG);
					}
				};
				builder = new AlertDialog.Builder(this).setTitle(R.string.smiley).setIcon(R.drawable.emoticon_smile).setNeutralButton(R.string.close, closeListener).setView(v);
				// Both list dialogs force the inverse background when switchColor2 is on, read
				// again from prefs here.
				if(prefs.getBoolean("switchColor2", true))
					builder.setInverseBackgroundForced(true);
				return builder.create();
			}
			case ADD_YOUTUBE_DIALOG:
			{
				View v = li.inflate(R.layout.add_youtube, (ViewGroup)findViewById(R.id.addYoutube_dialog));
				final EditText movie = (EditText)v.findViewById(R.id.movie);
				final EditText width = (EditText)v.findViewById(R.id.width);
				final EditText height = (EditText)v.findViewById(R.id.height);
				return BholUtil.createCustomDialog(this, v, R.string.youtube, R.drawable.youtube, R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String movieId = movie.getText().toString();
						if(movieId.length() == 0)
							removeDialog(ADD_YOUTUBE_DIALOG);
						else
						{
							try
							{
								// Input longer than 15 characters is passed to BholUtil.getYoutube
								// to get an id; if that throws, the input is used as typed.
								if(movieId.length() > 15)
									movieId = BholUtil.getYoutube(movieId);
							}
							catch(Exception e){ }
							// If either size fails to parse, both fall back to 600 by 450.
							int w, h;
							try
							{
								w = Integer.parseInt(width.getText().toString());
								h = Integer.parseInt(height.getText().toString());
							}
							catch(Exception e)
							{
								w = 600;
								h = 450;
							}
							placeAtSelection("[youtube movie='" + movieId + "' width='" + w + "' height='" + h + "']");
							removeDialog(ADD_YOUTUBE_DIALOG);
						}
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(id);
					}
				});
			}
			case SET_FONT_COLOR:
				View v = li.inflate(R.layout.set_font_color, (ViewGroup)findViewById(R.id.gridview));
				((GridView)v.findViewById(R.id.gridview)).setAdapter(new ColorPickerAdapter(this));
				((GridView)v.findViewById(R.id.gridview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
					{
						// The picked color opens the tag with its value, e.g. "[color=...]", and
						// closes it with plain "[/color]".
						surroundMessageWithTag("color=" + ColorPickerAdapter.colors[position], "color");
						removeDialog(SET_FONT_COLOR);
					}
				});
				builder = new AlertDialog.Builder(this).setTitle(R.string.font_color).setIcon(R.drawable.font_color).setView(v);
				if(prefs.getBoolean("switchColor2", true))
					builder.setInverseBackgroundForced(true);
				return builder.create();
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Uses the same name for the opening and closing tag, as in bold.
	 */
	private void surroundMessageWithTag(String tag)
	{
		surroundMessageWithTag(tag, tag);
	}
	
	/**
	 * Wraps the saved selection in opening and closing tags; an empty or reversed selection
	 * changes nothing. The cursor goes after the closing tag: for "hello" selected 0 to 5 with b,
	 * 0+1+1+5+5 gives 12, the end of "[b]hello[/b]".
	 */
	private void surroundMessageWithTag(String surroundWith, String closeWith)
	{
		StringBuilder sb = new StringBuilder();
		String text = message.getText().toString();
		if(storedStart < storedEnd)
		{
			sb.append(text.substring(0, storedStart));
			sb.append("[" + surroundWith + "]");
			sb.append(text.substring(storedStart, storedEnd));
			sb.append("[/" + closeWith + "]");
			sb.append(text.substring(storedEnd));
			message.setText(sb);
			message.setSelection(storedStart+surroundWith.length()+closeWith.length()+5+storedEnd-storedStart);
		}
	}
	
	private void placeAtSelection(String text)
	{
		StringBuilder sb = new StringBuilder();
		String oldMessage = message.getText().toString();
		// A start of -1 means no cursor, and nothing is inserted. Otherwise the selection is
		// replaced and the cursor, and the stored selection for the next insert, go after it.
		if(storedStart == -1)
			return;
		// Replaces the saved range with the text, using indices saved before the dialog opened.
		sb.append(oldMessage.substring(0, storedStart));
		sb.append(text);
		sb.append(oldMessage.substring(storedEnd));
		message.setText(sb);
		storedStart = storedEnd = storedStart+text.length();
		message.setSelection(storedStart);
	}
	
	/**
	 * Builds the preview page: styles that keep content within the screen width, with white text
	 * and blue links forced when switchColors is off, then the escaped subject, the message
	 * through createHtmlMessage and the quote tab's HTML as typed. The base URL lets relative
	 * image paths resolve against the forum, and the background is made transparent.
	 */
	private void updateWebView()
	{
		StringBuilder builder = new StringBuilder("<html><body><style type='text/css'>img {max-width: 100%;height:initial;} div,p,span,a,table {max-width: 100%;}");
		if(!switchColors)
			builder.append("a {color: #1E90FF !important;}html, body{padding: 0px;padding-bottom:5 px;}*{color: #FFFFFF !important;background-color:transparent !important;}");
		else
			builder.append("html, body{padding: 0px;padding-bottom:5 px;}*{background-color: transparent !important;}");
		builder.append("</style>");
		// subject
		builder.append("<font size='3'><b><u>").append(BholUtil.escapeMessage(subject.getText().toString())).append("</u></b></font><br><br>");
		// message
		if(message.getText().length() != 0)
			builder.append(BholUtil.createHtmlMessage(message.getText().toString()));
		// old messages
		builder.append(messageHTML.getText());
		builder.append("</body></html>");
		preview.loadDataWithBaseURL("https://www.bhol.co.il/forums/", builder.toString(), "text/html", "UTF-8", null);
		preview.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Only passes the change on to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
