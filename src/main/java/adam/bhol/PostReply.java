/*
 * Lets the user write a forum reply, a new topic, a quote or an edit, preview it, and post it to
 * the forum's post form. onCreate reads the mode and ids from the launching intent, builds the
 * tabs and wires up the formatting buttons. The buttons and dialogs rewrite the message text
 * around a selection that onClick saves first. Picking the preview tab renders HTML through
 * updateWebView and getQuoteBox, which use the same helpers as the send path. The send button
 * checks the required fields; send then posts a form-encoded body on a worker thread, sets
 * RESULT_OK when the post is not refused, and finishes the activity.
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.Locale;

/**
 * Activity used to reply to topics.
 */
public class PostReply extends TabActivity implements View.OnClickListener {
	/**
	 * Holds the preview tab, an optional original or quote tab, and the message tab, added in that
	 * order in onCreate.
	 */
	private TabHost tabHost;

	/**
	 * Ids passed to showDialog. onCreateDialog builds a fresh dialog for each id, because every
	 * dialog is removed after use.
	 */
	private static final int ADD_IMAGE_DIALOG = 1;
	private static final int ADD_SMILEY_DIALOG = 3;
	private static final int ADD_LINK_DIALOG = 2;
	private static final int SET_FONT_COLOR = 5;
	private static final int ADD_YOUTUBE_DIALOG = 4;
	/**
	 * Request code for the upload activity. It shares the value 1 with ADD_IMAGE_DIALOG, but
	 * request codes and dialog ids are matched separately.
	 */
	private static final int UPLOAD_IMAGE = 1;

	/**
	 * Forum and topic ids from the launching intent, or -1 when the extra is missing; both go into
	 * the posted form.
	 */
	private int forum;
	private int topic;

	/**
	 * Fields for the new text the user types.
	 */
	private EditText subject;
	private EditText message;

	/**
	 * Subject and HTML body of the existing post being edited or quoted, filled from the intent.
	 * For edits they are sent when message is left empty.
	 */
	private EditText subject2;
	private EditText messageHTML;

	/**
	 * Comes from the intent's method extra and decides the tabs, the required fields, the preview
	 * layout and the form fields sent.
	 */
	private Method method;

	/**
	 * When false, the forum footer is added to edited messages, in both the preview and the post.
	 */
	private boolean moderator;

	private WebView preview;

	/**
	 * Rebuilt in every onCreate with the stored user name; maps smiley drawable ids to the names
	 * written into smiley tags.
	 */
	private static Smileys smileys;

	/**
	 * Selection of message, saved in onClick before a button or dialog takes focus; the insert
	 * helpers work on this range, and -1 means no selection.
	 */
	private int storedStart;
	private int storedEnd;

	private SharedPreferences prefs;

	/**
	 * True means the light theme. It also picks the preview's CSS and forces inverse backgrounds
	 * on the smiley and color dialogs.
	 */
	private boolean switchColors;

	private View progress;
	/**
	 * Counts clicks on the lol smiley in this activity instance, refused ones included.
	 */
	private int lols = 0;

	/**
	 * Constant names must match the upper-cased method extra, since onCreate resolves it with
	 * valueOf.
	 */
	private enum Method {
		REPLY, EDIT, QUOTE, TOPIC, EDITTOPIC
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because the theme has to be set before the
		// activity's views are created.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		smileys = new Smileys(prefs.getString("USER_NAME", ""));
		switchColors = prefs.getBoolean("switchColor2", true);
		if (switchColors) {
			setTheme(R.style.Theme_AppCompat_Light);
		}
		super.onCreate(savedInstanceState);

		forum = getIntent().getIntExtra("forum", -1);
		topic = getIntent().getIntExtra("topic", -1);
		moderator = getIntent().getBooleanExtra("moderator", false);
		// The extra must name a Method in any letter case; a missing or unknown value makes
		// onCreate throw. The raw extra is also sent later as method_type.
		method = Method.valueOf(getIntent().getStringExtra("method").toUpperCase(
				Locale.US));

		Resources res = getResources();

		setContentView(R.layout.post);

		subject = (EditText) findViewById(R.id.subject);
		message = (EditText) findViewById(R.id.message);

		subject2 = (EditText) findViewById(R.id.subject2);
		messageHTML = (EditText) findViewById(R.id.message2);

		preview = (WebView) findViewById(R.id.preview);
		// Certificate errors in the preview are accepted only when BholUtil.verifyCert returns
		// without throwing. A missing certificate or a failed check falls back to the default
		// WebViewClient handling.
		preview.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				X509Certificate cert = BholUtil.getX509Certificate(error.getCertificate());
				if (cert != null) {
					try {
						BholUtil.verifyCert(cert);
						handler.proceed();
					}
					catch (Exception e) {
						super.onReceivedSslError(view, handler, error);
						e.printStackTrace();
					}
				}
				else {
					super.onReceivedSslError(view, handler, error);
				}
			}
		});
		progress = findViewById(R.id.progress);

		((ImageButton) findViewById(R.id.bold)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.italic)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.underline)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.strike)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.fontColor)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.smiley)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.image)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.uploadImage)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.link)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.youtube)).setOnClickListener(this);

		// With the dark theme on newer platforms, the four style buttons switch to their light
		// icons.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && !prefs.getBoolean("switchColor2", true)) {
			((ImageButton) findViewById(R.id.bold)).setImageDrawable(res.getDrawable(R.drawable.bold_light));
			((ImageButton) findViewById(R.id.italic)).setImageDrawable(res
					.getDrawable(R.drawable.italic_light));
			((ImageButton) findViewById(R.id.underline)).setImageDrawable(res
					.getDrawable(R.drawable.underline_light));
			((ImageButton) findViewById(R.id.strike)).setImageDrawable(res
					.getDrawable(R.drawable.strike_light));
		}

		((CheckBox) findViewById(R.id.signature))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Saved at once so the choice carries over to later posts; send reads the
						// same key for the Sig field.
						prefs.edit().putString("SIGNATURE", isChecked ? "yes" : "no").commit();
					}
				});

		((CheckBox) findViewById(R.id.signature))
				.setChecked(prefs.getString("SIGNATURE", "no").equals("yes"));

		tabHost = getTabHost();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The preview is rebuilt each time its tab is picked, so it reflects the text as
				// it is at that moment.
				if (tabId.equals("preview")) {
					progress.setVisibility(View.VISIBLE);
					preview.setVisibility(View.GONE);
					updateWebView();
					progress.setVisibility(View.GONE);
					preview.setVisibility(View.VISIBLE);
				}
			}
		});

		// Tab order is preview first, then the original or quote tab when the mode has one, then
		// message.
		TabHost.TabSpec spec = tabHost.newTabSpec("preview");
		spec.setContent(R.id.tab2);
		spec.setIndicator(res.getString(R.string.preview));
		tabHost.addTab(spec);

		switch (method) {
		case EDIT:
		case EDITTOPIC:
			spec = tabHost.newTabSpec("original");
			spec.setContent(R.id.tab3);
			spec.setIndicator(res.getString(R.string.original));
			tabHost.addTab(spec);

			// Edits keep the existing subject in subject2 on the original tab, so the new-subject
			// field is hidden.
			findViewById(R.id.subject).setVisibility(View.GONE);
			break;
		case QUOTE:
			spec = tabHost.newTabSpec("quote");
			spec.setContent(R.id.tab3);
			spec.setIndicator(res.getString(R.string.quote));
			tabHost.addTab(spec);
			break;
		case REPLY:
		case TOPIC:
			// Reply and new topic have no existing post to show, so the shared third tab's content
			// is hidden.
			findViewById(R.id.tab3).setVisibility(View.GONE);
		}

		spec = tabHost.newTabSpec("message");
		spec.setContent(R.id.tab1);
		spec.setIndicator(res.getString(R.string.message));
		tabHost.addTab(spec);

		if (method == Method.EDIT || method == Method.EDITTOPIC)
			tabHost.setCurrentTabByTag("original");
		else
			tabHost.setCurrentTabByTag("message");

		// Edit and quote modes need the message and subject extras. The footer is stripped here
		// because edits by non-moderators add it back when previewing and sending.
		if (method != Method.REPLY && method != Method.TOPIC) {
			messageHTML.setText(getIntent().getStringExtra("message").replace(
					BholUtil.getFooter(), ""));
			subject2.setText(BholUtil.htmlEntities(getIntent().getStringExtra("subject")));
		}

		((Button) findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An edit needs either new text or the kept HTML. A new topic also needs a
				// subject, and every other mode needs new text.
				if (method == Method.EDIT || method == Method.EDITTOPIC) {
					if (messageHTML.getText().length() == 0 && message.getText().length() == 0) {
						Toast.makeText(PostReply.this, R.string.message_empty, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				else {
					if (method == Method.TOPIC && subject.getText().length() == 0) {
						Toast.makeText(PostReply.this, R.string.subject_empty, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (message.getText().length() == 0) {
						Toast.makeText(PostReply.this, R.string.message_empty, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				send();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reply and quote start with the cursor in the message field.
		if (method == Method.QUOTE || method == Method.REPLY)
			message.requestFocus();
	}

	private void send() {
		// The typed text goes to the clipboard before the editor is replaced, so a copy remains
		// after the activity closes, whatever the outcome.
		if (prefs.getBoolean("copyMessages", true))
			BholUtil.copyToClipboard(this, message.getText().toString(), "Message Copy");

		// The editor is swapped for a wait view and never restored, because the activity finishes
		// when the thread ends.
		ViewGroup vg = (ViewGroup) findViewById(R.id.tab1);
		vg.removeAllViews();
		vg.addView(new WaitView(this));

		// The user name and cookie are read here on the UI thread and captured for the worker
		// thread.
		final String userName = BholUtil.urlEncode(prefs.getString("USER_NAME", ""));
		final String cookie = BholUtil.getCookie();
		Thread thread = new Thread() {

			@Override
			public synchronized void run() {
				BufferedWriter out = null;
				// Set when the post can't be sent or the site answers with an error status.
				boolean failed = false;

				StringBuilder body = new StringBuilder();

				// Edits send the kept subject from subject2; other modes send the typed subject,
				// which may be empty for replies.
				if (method == Method.EDIT || method == Method.EDITTOPIC) {
					body.append("Subject="
							+ BholUtil.urlEncode(BholUtil.escapeMessage(subject2.getText()
									.toString())));
				}
				else {
					body.append("Subject="
							+ BholUtil.urlEncode(BholUtil.escapeMessage(subject.getText().toString())));
				}

				// The message body is the value of the field named 0.
				body.append("&UserName=" + userName + "&0=");

				switch (method) {
				case REPLY:
				case TOPIC:
					body.append(BholUtil.urlEncode(BholUtil.createHtmlMessage(message.getText()
							.toString())));
					break;
				case QUOTE:
					// A quote posts the quote box, two line breaks and then the new text, each
					// URL-encoded separately.
					body.append(BholUtil.urlEncode(getQuoteBox(subject2.getText(), messageHTML.getText())));
					body.append(BholUtil.urlEncode("<br><br>"));
					body.append(BholUtil.urlEncode(BholUtil.createHtmlMessage(message.getText().toString())));
					break;
				case EDITTOPIC:
				case EDIT:
					// New text replaces the kept HTML. Otherwise the kept HTML is sent as it is,
					// with the footer added back for non-moderators.
					if (message.getText().length() != 0) {
						body.append(BholUtil.urlEncode(BholUtil.createHtmlMessage(
								message.getText().toString(), !moderator)));
					}
					else {
						body.append(BholUtil.urlEncode(messageHTML.getText().toString()));
						if (!moderator) {
							body.append(BholUtil.urlEncode(BholUtil.getFooter()));
						}
					}
					break;
				}

				body.append("&cookies=yes&forum_id=" + forum);

				// A reply adds topic_id and then falls through to add method_type, as a new topic
				// does. A quote is sent as a reply to the topic.
				switch (method) {
				case EDIT:
				case EDITTOPIC:
					body.append("&method_type=" + getIntent().getStringExtra("method"));
					body.append("&topic_id=" + topic);
					// Edits also carry the author and reply id from the intent, along with an
					// empty password and icon 0.
					body.append("&Author=" + getIntent().getStringExtra("author"));
					body.append("&Password=");
					body.append("&topic_icon=0");
					body.append("&reply_id=" + getIntent().getStringExtra("reply"));
					break;
				case REPLY:
					body.append("&topic_id=" + topic);
				case TOPIC:
					body.append("&method_type=" + getIntent().getStringExtra("method"));
					break;
				case QUOTE:
					body.append("&method_type=reply");
					body.append("&topic_id=" + topic);
				}

				body.append("&Sig=" + prefs.getString("SIGNATURE", "no"));
				// rnd is a whole number from 10000 to 19999: Math.random() in [0, 1) scaled by
				// 10000, plus 10000, then truncated.
				body.append("&rnd=" + (int) (Math.random() * 10000 + 10000));
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							"https://forums.bhol.co.il/forums/post_process.asp").openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					// The connection may take 15 seconds to open, while reading the reply gives up
					// after 2 seconds.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(2000);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Host", "forums.bhol.co.il");
					conn.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("Referer", "https://forums.bhol.co.il/forums/topic.asp");
					conn.setRequestProperty("Cookie", cookie);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Origin", "https://forums.bhol.co.il");
					conn.setRequestProperty("Content-Length", Integer.toString(body.length()));
					conn.setUseCaches(false);
					// The body must be fully written and the stream closed before getInputStream,
					// which waits for the response.
					out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),
							"windows-1255"));
					out.write(body.toString());
					out.flush();
					out.close();
					try {
						// The reply is read to the end and discarded. A slow reply is taken as
						// sent; other failures, such as an error status, are not.
						InputStream inputStream = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
						while (br.readLine() != null);
						br.close();
					}
					catch (Exception e) {
						failed = !(e instanceof SocketTimeoutException);
					}
					Intent intent = new Intent();

					// Set only after the body was written and not refused. If the request throws
					// or the site refuses it, the caller gets the default RESULT_CANCELED.
					if (!failed)
						PostReply.this.setResult(RESULT_OK, intent);
					conn.disconnect();

				}
				catch (MalformedURLException e1) {
					// URL and I/O failures, including a connect timeout, leave the result unset
					// and show the failure toast.
					failed = true;
				}
				catch (IOException e1) {
					failed = true;
				}
				finally {
					// The activity closes on every outcome, success or failure; a failure is told
					// in a toast first.
					if (failed)
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(PostReply.this, R.string.send_failed, Toast.LENGTH_LONG).show();
							}
						});
					// finish is reached on both branches, even when closing the writer throws.
					try {
						if (out != null)
							out.close();
						PostReply.this.finish();
					}
					catch (IOException e2) {
						PostReply.this.finish();
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// The selection is saved before anything else, because the dialogs opened below take focus
		// and their callbacks insert into this saved range.
		storedStart = message.getSelectionStart();
		storedEnd = message.getSelectionEnd();

		switch (v.getId()) {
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
		case R.id.fontColor:
			showDialog(SET_FONT_COLOR);
			break;
		case R.id.image:
			showDialog(ADD_IMAGE_DIALOG);
			break;
		case R.id.uploadImage:
			// The upload screen gets the user name and returns its result through onActivityResult
			// with UPLOAD_IMAGE.
			Intent intent = new Intent(this, UploadActivity2.class);
			intent.putExtra("username", prefs.getString("USER_NAME", ""));
			this.startActivityForResult(intent, UPLOAD_IMAGE);
			break;
		case R.id.link:
			showDialog(ADD_LINK_DIALOG);
			break;
		case R.id.smiley:
			showDialog(ADD_SMILEY_DIALOG);
			break;
		case R.id.youtube:
			showDialog(ADD_YOUTUBE_DIALOG);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case UPLOAD_IMAGE:
			if (resultCode == RESULT_OK) {
				// A successful upload must return an Intent with the image URL under upload; the
				// URL is inserted at the saved selection.
				String url = data.getStringExtra("upload");

				placeAtSelection("[img src='" + url + "']");
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Each case returns its own dialog. Because the callbacks call removeDialog, the next
		// showDialog builds a new dialog with empty fields instead of reusing the cached one.
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		switch (id) {
		case ADD_IMAGE_DIALOG: {

			final View layout = inflater.inflate(R.layout.add_image,
					(ViewGroup) findViewById(R.id.addUrl_dialog));

			final EditText url = (EditText) layout.findViewById(R.id.image_url);

			return BholUtil.createCustomDialog(this, layout, R.string.image, R.drawable.image,
					R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Empty input inserts nothing, but the dialog is still discarded.
							if (url.getText().toString().length() != 0)
								placeAtSelection("[img src='"
										+ BholUtil.encodeForbidden(url.getText().toString()) + "']");

							removeDialog(id);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(id);
						}
					});
		}
		case ADD_LINK_DIALOG: {
			final View layout = inflater.inflate(R.layout.add_url,
					(ViewGroup) findViewById(R.id.addUrl_dialog));

			final EditText url = (EditText) layout.findViewById(R.id.url);
			final EditText urlText = (EditText) layout.findViewById(R.id.urlText);
			// Each color button sets the link text to its own color
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chosen link color is stored as urlText's text color, taken from the
					// pressed button's default text color.
					urlText.setTextColor(((Button) v).getTextColors().getDefaultColor());
				}
			};
			layout.findViewById(R.id.blueLink).setOnClickListener(l);
			layout.findViewById(R.id.redLink).setOnClickListener(l);
			layout.findViewById(R.id.blackLink).setOnClickListener(l);
			layout.findViewById(R.id.whiteLink).setOnClickListener(l);

			return BholUtil.createCustomDialog(this, layout, R.string.link, R.drawable.link,
					R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the link and its text are required. The color loses its alpha
							// byte: opaque blue 0xFF0000FF prints as ff0000ff and becomes 0000ff.
							if (url.getText().toString().length() != 0
									&& urlText.getText().toString().length() != 0) {
								placeAtSelection("[a href='"
										+ BholUtil.encodeForbidden(url.getText().toString())
										+ "' style='color: #"
										+ Integer.toHexString(urlText.getCurrentTextColor())
												.substring(2)
										+ ";']"
										+ urlText.getText().toString()
										+ "[/a]");

							}
							removeDialog(id);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(id);
						}
					});
		}
		case ADD_SMILEY_DIALOG: {
			final View layout = inflater.inflate(R.layout.add_emoticon,
					(ViewGroup) findViewById(R.id.gridview));
			// The keys are drawable ids. The adapter shows them, and the click handler maps the
			// chosen id back to its smiley name.
			ArrayList<Integer> keys = new ArrayList<Integer>(smileys.keySet());
			((GridView) layout.findViewById(R.id.gridview)).setAdapter(new SmileyAdapter(this, keys));

			((GridView) layout.findViewById(R.id.gridview))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// One particular user may add the "lol" smiley at most five times
							if (((Integer) parent.getItemAtPosition(position)).intValue() == R.drawable.lol) {
								// The count rises on every lol click, so once five are accepted,
								// each further click by that user is refused with a toast.
								lols++;
								if (lols > 5)
									if (prefs.getString("USER_NAME", "").equals("sample_user")) {
										Toast.makeText(PostReply.this, "לא יותר מחמש...  P=",
												Toast.LENGTH_SHORT).show();
										return;
									}
							}
							// The dialog stays open so several smileys can be added.
							// placeAtSelection moves the saved selection past each one, which
							// keeps them in click order.
							placeAtSelection("[smiley icon='"
									+ smileys.get(parent.getItemAtPosition(position)) + "']");
						}
					});
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(ADD_SMILEY_DIALOG);
				}
			};

			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.smiley)
					.setIcon(R.drawable.emoticon_smile).setNeutralButton(R.string.close, listener)
					.setView(layout);
			// The light theme gets the inverse background, as the color dialog does.
			if (prefs.getBoolean("switchColor2", true))
				b.setInverseBackgroundForced(true);
			return b.create();

		}
		case ADD_YOUTUBE_DIALOG: {
			final View layout = inflater.inflate(R.layout.add_youtube,
					(ViewGroup) findViewById(R.id.addYoutube_dialog));

			final EditText movie = (EditText) layout.findViewById(R.id.movie);
			final EditText width = (EditText) layout.findViewById(R.id.width);
			final EditText height = (EditText) layout.findViewById(R.id.height);

			return BholUtil.createCustomDialog(this, layout, R.string.youtube, R.drawable.youtube,
					R.string.ok_button, R.string.cancel_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Empty input closes the dialog without inserting anything.
							String movieId = movie.getText().toString();
							if (movieId.length() == 0) {
								removeDialog(id);
								return;
							}
							try {
								// Input longer than 15 characters is taken as a full link and
								// reduced with BholUtil.getYoutube; if that throws, the text is
								// used as typed.
								if (movieId.length() > 15)
									movieId = BholUtil.getYoutube(movieId);
							}
							catch (Exception e) {
							}
							int w = 0;
							int h = 0;
							// Both sizes fall back together. With width 640 and an empty height,
							// the second parse throws, so the tag gets 600 by 450.
							try {
								w = Integer.parseInt(width.getText().toString());
								h = Integer.parseInt(height.getText().toString());
							}
							catch (Exception e) {
								w = 600;
								h = 450;
							}
							placeAtSelection("[youtube movie='" + movieId + "' width='" + w + "' height='"
									+ h + "']");
							removeDialog(id);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(id);
						}
					});

		}
		// The color dialog has no buttons; picking a color wraps the saved selection and closes
		// the dialog.
		case SET_FONT_COLOR:
			final View layout = inflater.inflate(R.layout.set_font_color,
					(ViewGroup) findViewById(R.id.gridview));
			((GridView) layout.findViewById(R.id.gridview))
					.setAdapter(new ColorPickerAdapter(this));

			((GridView) layout.findViewById(R.id.gridview))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// The tag opens with color=value and closes with just [/color].
							surroundMessageWithTag("color=" + ColorPickerAdapter.colors[position],
									"color");
							removeDialog(SET_FONT_COLOR);
						}
					});

			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.font_color)
					.setIcon(R.drawable.font_color).setView(layout);
			if (prefs.getBoolean("switchColor2", true))
				b.setInverseBackgroundForced(true);
			return b.create();
		}

		// Unknown ids go to the base class.
		return super.onCreateDialog(id);

	}

	private void surroundMessageWithTag(String tag) {
		surroundMessageWithTag(tag, tag);

	}

	/**
	 * Wraps the saved range as [open]text[/close] and leaves the caret after the closing tag. With
	 * no selection, meaning -1 or an empty range, nothing changes.
	 */
	private void surroundMessageWithTag(String surroundWith, String closeWith) {
		StringBuilder newMessage = new StringBuilder();

		String oldMessage = message.getText().toString();

		if (storedStart >= storedEnd) {
			return;
		}

		newMessage.append(oldMessage.substring(0, storedStart));
		newMessage.append("[" + surroundWith + "]");
		newMessage.append(oldMessage.substring(storedStart, storedEnd));
		newMessage.append("[/" + closeWith + "]");
		newMessage.append(oldMessage.substring(storedEnd));

		message.setText(newMessage);

		// The brackets and slash add 5 characters. Selecting abc at 0 to 3 with tag b gives
		// [b]abc[/b], and 0 + 1 + 1 + 5 + 3 = 10 puts the caret at its end.
		message.setSelection(storedStart + surroundWith.length() + closeWith.length() + 5
				+ (storedEnd - storedStart));

	}

	/**
	 * Replaces the saved range with the given text, or inserts it at the caret when the range is
	 * empty. For example, hello with 2 to 4 saved and X inserted becomes heXo, with the caret at
	 * 3.
	 */
	private void placeAtSelection(String string) {
		StringBuilder newMessage = new StringBuilder();

		String oldMessage = message.getText().toString();

		// -1 means the field has no selection. Otherwise the selected range is replaced and the
		// caret, and the stored selection for the next insert, go after the inserted text.
		if (storedStart == -1) {
			return;
		}

		newMessage.append(oldMessage.substring(0, storedStart));
		newMessage.append(string);
		newMessage.append(oldMessage.substring(storedEnd));

		message.setText(newMessage);

		storedStart = storedEnd = storedStart + string.length();
		message.setSelection(storedStart);
	}

	/**
	 * Builds the preview page with the same helpers send uses, so for each mode the message part
	 * matches the posted HTML.
	 */
	private void updateWebView() {
		StringBuilder html = new StringBuilder();
		html.append("<html><body>");
		html.append("<style type='text/css'>a.app-signature, a.version_5_2 {color: #FF1493 !important;} img {max-width: 100%;height:initial;} div,p,span,a,table {max-width: 100%;}");
		// The dark theme forces white text and transparent backgrounds on every element; the light
		// theme only clears backgrounds.
		if (!switchColors)
			html.append("a {color: #1E90FF !important;}html, body{padding: 0px;padding-bottom:5 px;}*{color: #FFFFFF !important;background-color:transparent !important;}");
		else
			html.append("html, body{padding: 0px;padding-bottom:5 px;}*{background-color: transparent !important;}");
		html.append("</style>");
		switch (method) {
		case REPLY:
		case TOPIC:
			// The subject is shown right to left, bold and underlined, above the body.
			html.append("<div style='direction: rtl;'><font size='3'><b><u>");
			html.append(subject.getText());
			html.append("</u></b></font></div><br><br>");
			html.append(BholUtil.createHtmlMessage(message.getText().toString()));
			break;
		case QUOTE:

			html.append("<div style='direction: rtl;'><font size='3'><b><u>");
			html.append(subject.getText());
			html.append("</u></b></font><br><br>");
			html.append(getQuoteBox(subject2.getText(), messageHTML.getText()));
			html.append("<br>");
			html.append(BholUtil.createHtmlMessage(message.getText().toString()));
			break;
		case EDITTOPIC:
		case EDIT:
			html.append("<div style='direction: rtl;'><font size='3'><b><u>");
			html.append(subject2.getText());
			html.append("</u></b></font><br><br>");
			if (message.getText().length() != 0) {
				html.append(BholUtil.createHtmlMessage(message.getText().toString(), !moderator));
			}
			else {
				html.append(messageHTML.getText());
				if (!moderator) {
					html.append(BholUtil.getFooter());
				}
			}
			html.append("</div>");
			break;
		}

		html.append("</body></html>");
		// Loading with the forum base lets relative paths, such as the quote box image, resolve.
		preview.loadDataWithBaseURL("https://www.bhol.co.il/forums/", html.toString(), "text/html",
				"UTF-8", null);
		// Made transparent so the activity's themed background shows through the page.
		preview.setBackgroundColor(Color.TRANSPARENT);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Puts the optional subject and the quoted HTML into the quoteHtml template, with the author
	 * taken from the user extra. Quote mode therefore needs the user and sex extras.
	 */
	private String getQuoteBox(Editable subject, Editable message) {
		StringBuilder m = new StringBuilder();
		if (subject.length() > 0) {
			m.append("<b><u>");
			m.append(subject);
			m.append("</u></b><br>");
		}
		m.append("<br>");
		m.append(message);

		// Female authors get the feminine form of "wrote"
		if (getIntent().getStringExtra("sex").contains("girl.gif")) {
			return quoteHtml.replace("כתב", "כתבה").replace("*1*",
					getIntent().getStringExtra("user")).replace("*2*", m.toString());
		}
		else
			return quoteHtml.replace("*1*", getIntent().getStringExtra("user")).replace("*2*",
					m.toString());
	}

	/**
	 * Template with two markers: *1* for the quoted author and *2* for the quoted content.
	 */
	private static final String quoteHtml = "<center><table border='0' cellspacing='1' cellpadding='2' bgcolor='silver' width='90%'><tr><td bgcolor=''><table border='0' cellspacing='0' cellpadding='0' width='100%'><tr style='font-weight: bold'><td valign='top' height='19' style='font-size: 10pt'>*1* כתב:<td width='40' align='center' valign='top' rowspan='2'><img src='images/quote_img.gif' border='0' alt='' /></td></tr><tr style='font-size: 10pt'><td style='border: 1px solid silver' padding='3' valign='top' bgcolor='white'>*2*</td></table></td></tr></table></center>";

}
