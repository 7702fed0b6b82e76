package adam.bhol;

import adam.bhol.paging.FlashDisplayer;
import adam.bhol.paging.InboxDisplayer;
import adam.bhol.renderers.NavigationAdapter;
import adam.bhol.util.BholUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Base screen for the shared top bar, user-name label, new-message counter and forum navigation
 * list. Subclasses override initActionBar for their own label and onNavigationItemSelected to
 * claim their own position.
 */
public abstract class BholApplication extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActionBar.OnNavigationListener {
	
	protected NavigationAdapter adapter;
	protected static final int ABOUT_DIALOG = 4;
	private ImageView envelope;
	private TextView messages;
	protected TextView title;
	protected TextView userName;
	protected ViewGroup container;
	protected SharedPreferences prefs;
	protected static boolean loginInProgress;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be chosen before super.onCreate, so prefs are read first.
		// "switchColor2" defaults to true, which selects the light theme.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("switchColor2", true)) setTheme(R.style.Theme_AppCompat_Light);

		super.onCreate(savedInstanceState);
		initActionBar();
		setTitle("");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		setContentView(R.layout.main);
		title = (TextView) findViewById(R.id.title);
		userName = (TextView) findViewById(R.id.nickID);
		messages = (TextView) findViewById(R.id.new_messages);
		envelope = (ImageView) findViewById(R.id.envelope);
		container = (ViewGroup) findViewById(R.id.bhol_container);
		// Every preference change reaches onSharedPreferenceChanged while this activity exists. It
		// is unregistered in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Created on the main thread, so handleMessage runs on the UI thread for results posted by
		// the checkLogin worker. A null obj while logged in leaves the counter as it is.
		handler = new Handler() {
			public void handleMessage(Message message) {
				if (prefs.getBoolean("logged", false)) {
					if (message.obj != null) setMessages((String) message.obj);
				} else {
					Toast.makeText(BholApplication.this, R.string.wrong_login, Toast.LENGTH_LONG).show();
					setMessages("0");
				}
				// Rebuilds the options menu after each login result.
				supportInvalidateOptionsMenu();
			}
		};

		if (prefs.getString("USER_NAME", "").equals("ExampleUser1")) {
			Calendar cal = Calendar.getInstance();
			getSupportActionBar().setIcon(R.drawable.em_1f43c);
			if (cal.get(Calendar.MONTH) == Calendar.AUGUST && cal.get(Calendar.DATE) == 23) {
				title.setBackgroundColor(getResources().getColor(R.color.lightPink));
				findViewById(R.id.topBar).setBackgroundColor(getResources().getColor(R.color.lightPink));
				findViewById(R.id.bottomBar).setBackgroundColor(getResources().getColor(R.color.lightPink));
			}
		}
		if (prefs.getString("USER_NAME", "").equals("ExampleUser2")) {
			getSupportActionBar().setIcon(R.drawable.snow_white_b);
		}
		refreshUserName();
	}

	protected void initActionBar() {
		adapter = new NavigationAdapter(this,R.layout.action_bar_spiner_item, null);
		adapter.setDefaultText("פורומים");
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The navigation adapter is rebuilt on every resume, so the spinner shows this screen's
		// default label again after returning.
		initActionBar();
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		// Positions are 2 inbox, 3 bookmarks, 4 flash, 5 blocked and 6 preferences. Position 1
		// does nothing here but still counts as handled. Unknown positions return false.
		switch (itemPosition) {
			case 1:
				break;
			case 2:
				startActivity(new Intent(BholApplication.this, InboxDisplayer.class));
				break;
			case 3:
				startActivity(new Intent(BholApplication.this, BookmarksActivity.class));
				return true;
			case 4:
				startActivity(new Intent(BholApplication.this, FlashDisplayer.class));
				return true;
			case 5:
				startActivity(new Intent(BholApplication.this, BlockedActivity.class));
				return true;
			case 6:
				startActivity(new Intent(BholApplication.this, BHOLPreferences.class));
				return true;
			default:
				return false;
		}
		return true;
	}

	public void setBholTitle(String title) {
		// A null title is ignored. Otherwise the text goes through BholUtil.htmlEntities before
		// display.
		if (title != null) this.title.setText(BholUtil.htmlEntities(title));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.application_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.rate:
				// The market scheme needs a store app to handle it. Without one, startActivity
				// throws ActivityNotFoundException, and the catch shows a toast instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "גוגל מרקט לא נמצא. תודה על הנכונות בכל אופן! :)", Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.about:
				showDialog(ABOUT_DIALOG);
				return true;
			case R.id.manual:
				startActivity(new Intent(this,ManualActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void refreshUserName() {
		String name = prefs.getString("USER_NAME", "");
		// "hideUserName" is applied here only when a name exists. An empty name always shows the
		// not-connected label.
		if (name.length() > 0) {
			userName.setText(" שם משתמש: " + name + " ");
			if(prefs.getBoolean("hideUserName", false)) userName.setVisibility(View.GONE);
		} else {
			userName.setText(" לא מחובר ");
		}
	}

	/**
	 * Only ABOUT_DIALOG builds a dialog; any other id returns null. The dialog is not cancelable,
	 * so only the close button dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (prefs.getBoolean("switchColor2", true)) builder.setInverseBackgroundForced(true);
		switch (id) {
			case ABOUT_DIALOG:
				String aboutText = getResources().getString(R.string.about_text);
				String version = getResources().getString(R.string.version);
				String copyright = getResources().getString(R.string.copyright);
				String mail = getResources().getString(R.string.my_mail);
				TextView about = new TextView(this);
				about.setPadding(5,5,5,5);
				about.setText(aboutText + " " + version + "\n\n" + copyright + "\n\n" + mail);
				Linkify.addLinks(about, Linkify.EMAIL_ADDRESSES);
				builder.setView(about)
				.setCancelable(false)
				.setNeutralButton(R.string.close,new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int id) { dialog.dismiss(); }
				});
			break;
			default:
				return null;
		}
		return builder.create();
	}

	public void setMessages(String count) {
		// Null or "0" hides the counter and the envelope together. Any other string is shown as
		// given.
		if (count != null && !count.equals("0")) {
			messages.setText(count);
			messages.setVisibility(View.VISIBLE);
			envelope.setVisibility(View.VISIBLE);
		} else {
			messages.setVisibility(View.GONE);
			envelope.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	 @Override
	protected void onDestroy() {
		 prefs.unregisterOnSharedPreferenceChangeListener(this);
		 super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (key.equals("USER_NAME")) refreshUserName();
		// A change of name or password clears "logged" and "cookie" and logs in again. The static
		// flag stops a second login from starting while one is running; the worker clears it, or
		// checkLogin itself when a credential is still empty.
		if ((key.equals("USER_NAME") || key.equals("PASSWORD")) && !loginInProgress ) {
			loginInProgress = true;
			prefs.edit().putBoolean("logged", false).commit();
			prefs.edit().putString("cookie", "").commit();
			checkLogin();
		}
		if (key.equals("switchColor2")) Toast.makeText(this, R.string.need_restart, Toast.LENGTH_LONG).show();
		if (key.equals("hideUserName")) userName.setVisibility(prefs.getBoolean("hideUserName", false) ? View.GONE: View.VISIBLE);
	}

	protected void checkLogin() {
		String name = prefs.getString("USER_NAME", "");
		String password = prefs.getString("PASSWORD", "");
		// Both credentials must be non-empty; otherwise no request is made and no message is
		// posted.
		if (!name.equals("") && !password.equals("")) {
			// The network work runs off the UI thread and reports through the handler. A null
			// cookie yields a null obj, which the handler shows as a wrong-login toast because
			// "logged" is still false.
			new Thread() {
				public synchronized void run() {
					String html;
					String cookie;
					Message message = new Message();
					cookie = BholUtil.login(prefs);
					if (cookie == null) {
						html = null;
					} else {
						// "logged" and "cookie" are committed before the page fetch, so the
						// handler already sees logged as true.
						prefs.edit().putBoolean("logged", true).commit();
						prefs.edit().putString("cookie", cookie).commit();
						html = BholUtil.getPage("https://www.bhol.co.il/forums/listforums.asp", BholUtil.getCookie());
						html = BholUtil.checkMail(html);
					}
					message.obj = html;
					handler.sendMessage(message);
					loginInProgress = false;
				}
			}.start();
		}
		else
			loginInProgress = false;
	}
}
