/*
 * Displays one forum topic as pages of replies and carries out the actions offered on each reply.
 * onCreate reads the topic, page and forum from a link's query parameters or from intent extras,
 * then builds the pager through refresh; each TopicPagerAdapter fragment gets them as arguments. A
 * position above 45000 is read as a request for the last page: its fragment loads page 1 and sets
 * goToLastPage, and the next setNumPages call jumps to the real last page. Replies and edits come
 * back through onActivityResult, which reloads the pager.
 */
package adam.bhol.paging;

import adam.bhol.BHOLApplication;
import adam.bhol.PostMessageActivity;
import adam.bhol.PostReply;
import adam.bhol.R;
import adam.bhol.ViewProfile;
import adam.bhol.dialogs.AddBookmarkDialog;
import adam.bhol.fragments.TopicFragment;
import adam.bhol.model.Reply;
import adam.bhol.util.BholUtil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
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

public class TopicDisplayer extends PageDisplayer {
  /**
   * Set by the adapter when asked for a position above 45000 and cleared by the next setNumPages
   * call.
   */
  private boolean goToLastPage;
  private int topic;
  private int forum;

  /**
   * Read only from an intent extra; screens opened from a link leave it false.
   */
  private boolean moderator;

  /**
   * Action codes for doMenuAction, 0 to 6.
   */
  private static final int SEND_MESSAGE = 0;
  private static final int SHOW_PROFILE = 1;
  private static final int SHOW_HISTORY = 2;
  private static final int BLOCK_USER = 3;
  private static final int QUOTE_MESSAGE = 4;
  private static final int EDIT_MESSAGE = 5;
  private static final int DELETE_MESSAGE = 6;
  /**
   * Request codes for startActivityForResult, checked only in onActivityResult; their values
   * overlap the action codes, but the two sets are used in different methods.
   */
  private static final int EDIT_REPLY = 2;
  private static final int SEND_REPLY = 1;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Hardware acceleration is turned on only from Honeycomb on and only when hideVideo2 is false;
    // the flag is set before super.onCreate so the window has it before the base class adds the
    // pager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideVideo2", true))
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    super.onCreate(savedInstanceState);

    // For a link, only a missing or non-numeric topic_id ends the screen; a bad whichpage falls
    // back to 1 and a bad forum_id to -1, which go_to_forum treats as no forum.
    if (getIntent().getData() != null) {
      Uri uri = getIntent().getData();

      try {
        topic = Integer.parseInt(uri.getQueryParameter("topic_id"));
      } catch (Exception e) {
        Toast.makeText(this, R.string.bad_topic_url, Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      try {
        page = Integer.parseInt(uri.getQueryParameter("whichpage"));
      } catch (Exception e) {
        page = 1;
      }

      try {
        forum = Integer.parseInt(uri.getQueryParameter("forum_id"));
      } catch (Exception e) {
        forum = -1;
      }
    } else {
      // Extras carry the topic as a string but page and forum as ints, with the same fallbacks of
      // 1 and -1.
      topic = Integer.parseInt(getIntent().getStringExtra("topic"));
      page = getIntent().getIntExtra("page", 1);
      forum = getIntent().getIntExtra("forum", -1);
      moderator = getIntent().getBooleanExtra("moderator", false);
    }

    // setPage updates the label before refresh builds the pager at item page - 1.
    setPage(page);

    refresh();
  }
  
  public void setForum(int forum) {
    this.forum = forum;
  }

  @Override
  public void setNumPages(int numPages) {
    // A last-page request replaces the clamp in the base class. Example: whichpage 50000 gives
    // position 49999, which is above 45000, so the fragment loads page 1 and sets the flag;
    // setNumPages(7) then calls setPage(7) and rebuilds at item 6. Clearing the flag first sends
    // later counts down the normal path.
    if (goToLastPage) {
      goToLastPage = false;
      setPage(numPages);
      refresh();
    } else {
      super.setNumPages(numPages);
    }
  }

  @Override
  public void refresh() {
    initPager(new TopicPagerAdapter(getSupportFragmentManager()));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The base menu is inflated first, then pages_menu; the search item is hidden on this screen.
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.pages_menu, menu);

    MenuItem item = menu.findItem(R.id.search);
    item.setVisible(false);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean loggedin = prefs.getBoolean("logged", false);
    MenuItem refresh = menu.findItem(R.id.refresh);
    MenuItem post = menu.findItem(R.id.post_message);

    // Logged-in users get the post item pinned to the bar with refresh shown only if room remains;
    // others see only refresh pinned.
    if (loggedin) {
      post.setVisible(true);
      MenuItemCompat.setShowAsAction(post, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
      MenuItemCompat.setShowAsAction(refresh, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    } else {
      post.setVisible(false);
      MenuItemCompat.setShowAsAction(refresh, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.post_message:
        Intent postMessage = new Intent(this, PostReply.class);
        postMessage.putExtra("topic", topic);
        postMessage.putExtra("method", "reply");
        postMessage.putExtra("forum", forum);
        startActivityForResult(postMessage, SEND_REPLY);
        return true;
      case R.id.go_to_forum:
        // forum is -1 when it couldn't be read, so the item then does nothing.
        if (forum < 1)
          return true;
        
        Intent forumIntent = new Intent(this, ForumDisplayer.class);
        forumIntent.putExtra("forum", forum);
        forumIntent.putExtra("page", 1);
        forumIntent.putExtra("sticky", true);
        startActivity(forumIntent);
        return true;
      case R.id.add_bookmark:
        AddBookmarkDialog dialog = new AddBookmarkDialog();
        Bundle args = new Bundle();
        args.putString("name", title.getText().toString());
        args.putInt("topic", topic);
        args.putInt("page", page);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "Add Bookmark");
        return true;
      case R.id.copy_link:
        // The copied link carries the current page number, so it opens the page being read.
        BholUtil.copyToClipboard(this, "https://www.bhol.co.il/forums/topic.asp?topic_id=" + topic + "&whichpage=" + page,
            "Page Link");
        Toast.makeText(this, "הקישור לעמוד הועתק!", Toast.LENGTH_SHORT).show();
        return true;
      case R.id.share:
        share();
        return true;
      default: return super.onOptionsItemSelected(item);
    }
  }

  public void doMenuAction(int action, final Reply reply) {
    switch (action) {
      case SEND_MESSAGE:
        Intent message = new Intent(this, PostMessageActivity.class);
        message.putExtra("html", "");
        message.putExtra("title", "");
        // The new-message screen starts with empty html and title and the reply's author as
        // recipient.
        message.putExtra("author", reply.userID);
        startActivity(message);
        break;
      case SHOW_PROFILE:
        Intent profile = new Intent(this, ViewProfile.class);
        profile.putExtra("user", reply.userName);
        profile.setData(Uri.parse("https://www.bhol.co.il/forums/usercard.asp?uid=" + reply.userID));
        startActivity(profile);
        break;
      case SHOW_HISTORY:
        Intent history = new Intent(this, HistoryDisplayer.class);
        history.putExtra("user", reply.userID);
        history.putExtra("username", reply.userName);
        startActivity(history);
        break;
      case BLOCK_USER:
        // Blocking is refused for this one fixed user ID, with a toast and no dialog.
        if (reply.userID.equals("386329")) {
          Toast.makeText(this, "אי אפשר לחסום אותי...  P=", Toast.LENGTH_LONG).show();
          return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // switchColor2 defaults to true, so the inverted dialog background is forced unless the
        // user turned it off.
        if (prefs.getBoolean("switchColor2", true)) {
          builder.setInverseBackgroundForced(true);
        }
        builder
            .setMessage("לסנן את " + reply.userName + "?")
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // After the block is stored, refresh rebuilds the pager so the pages are loaded
                // again.
                BHOLApplication.instance.blockUser(reply.userName, reply.userID);
                refresh();
                Toast.makeText(TopicDisplayer.this, "המשתמש " + reply.userName + " נחסם!", Toast.LENGTH_SHORT).show();
              }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            }).create().show();
        break;
      case QUOTE_MESSAGE:
        Intent quote = new Intent(this, PostReply.class);
        quote.putExtra("topic", topic);
        quote.putExtra("method", "quote");
        quote.putExtra("reply", reply.replyID);
        quote.putExtra("subject", reply.subject);
        quote.putExtra("message", reply.reply);
        quote.putExtra("user", reply.userName);
        quote.putExtra("sex", reply.sex);
        quote.putExtra("forum", forum);
        // Sent with the SEND_REPLY code, so a successful quote jumps to the last page like a new
        // reply.
        startActivityForResult(quote, SEND_REPLY);
        break;
      case EDIT_MESSAGE:
        Intent edit = new Intent(this, PostReply.class);
        edit.putExtra("topic", topic);
        // A replyOrder of "0" is handled as the topic's opening post and edited with method
        // editTopic; the delete form below uses the same test.
        if (reply.replyOrder.equals("0"))
          edit.putExtra("method", "editTopic");
        else
          edit.putExtra("method", "edit");
        edit.putExtra("reply", reply.replyID);
        edit.putExtra("subject", reply.subject);
        edit.putExtra("message", reply.reply);
        edit.putExtra("author", reply.userID);
        // A post whose user name differs from the stored USER_NAME is sent as a moderator edit.
        if (!reply.userName.equals(prefs.getString("USER_NAME", "")))
          edit.putExtra("moderator", true);
        edit.putExtra("forum", forum);
        startActivityForResult(edit, EDIT_REPLY);
        break;
      case DELETE_MESSAGE:
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
        if (prefs.getBoolean("switchColor2", true)) {
          deleteBuilder.setInverseBackgroundForced(true);
        }
        deleteBuilder
            .setMessage("למחוק את " + (reply.replyOrder.equals("0") ? "האשכול" : "התגובה") + " של  \"" + reply.userName + "\"?")
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Form body for the delete: topic=1 with an empty reply_id targets the whole
                // topic, otherwise topic=0 with the reply's ID; the stored user name and password
                // are URL-encoded into it.
                final String txt =
                    "action=delall&topic_id=" + topic + "&forum_id=" + forum + "&topic=" + (reply.replyOrder.equals("0") ? "1" : "0")
                        + "&reply_id=" + (reply.replyOrder.equals("0") ? "" : reply.replyID) + "&OgenAction="
                        + "&user_id=" + "&user=" + BholUtil.urlEncode(prefs.getString("USER_NAME", "")) + "&pass="
                        + BholUtil.urlEncode(prefs.getString("PASSWORD", ""));
                // The request runs off the UI thread, and the outcome is shown through
                // runOnUiThread; the pager isn't reloaded after a delete.
                new Thread() {
                  public synchronized void run() {
                    BufferedWriter writer = null;
                    // Set when the request can't be sent or the site answers with an error status;
                    // a slow reply is not.
                    boolean failed = false;
                    try {
                      HttpURLConnection conn =
                          (HttpURLConnection) new URL("https://www.bhol.co.il/forums/topic_actions.asp?action=process").openConnection();
                      conn.setDoInput(true);
                      conn.setDoOutput(true);
                      // 15 seconds to connect but only 2 seconds between reads; a read timeout
                      // still counts as success under the rule below.
                      conn.setConnectTimeout(15000);
                      conn.setReadTimeout(2000);
                      conn.setInstanceFollowRedirects(true);
                      conn.setRequestMethod("POST");
                      conn.setRequestProperty("Host", "www.bhol.co.il");
                      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; MSIE 9.0; Windows NT 9.0; en-US)");
                      conn.setRequestProperty("Accept", "*/*");
                      conn.setRequestProperty("Referer", "https://www.bhol.co.il/forums/topic.asp");
                      conn.setRequestProperty("Cookie", BholUtil.getCookie());
                      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                      conn.setRequestProperty("Origin", "https://www.bhol.co.il");
                      conn.setRequestProperty("Content-Length", "" + txt.length());
                      conn.setUseCaches(false);

                      // The body is written in the windows-1255 charset, and the writer is closed
                      // before the response is read.
                      writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "windows-1255"));
                      writer.write(txt);
                      writer.flush();
                      writer.close();

                      try {
                        InputStream in = conn.getInputStream();

                        // drain the response
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        // Reading to the end lets the request finish before disconnect; the
                        // content isn't used.
                        while (reader.readLine() != null) {
                        }
                        reader.close();
                      } catch (Exception e) {
                        failed = !(e instanceof SocketTimeoutException);
                      }

                      conn.disconnect();
                    } catch (MalformedURLException e) {
                      failed = true;
                    } catch (IOException e) {
                      failed = true;
                    } finally {
                      if (writer != null)
                        try {
                          writer.close();
                        } catch (IOException e) {
                        }
                    }
                    // The toast tells whether the site took the delete.
                    final boolean deleted = !failed;
                    runOnUiThread(new Runnable() {
                      public void run() {
                        Toast.makeText(TopicDisplayer.this, deleted ? (reply.replyOrder.equals("0") ? "האשכול נמחק!" : "התגובה נמחקה!")
                            : getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                      }
                    });
                  }
                }.start();
                dialog.dismiss();
              }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            }).create().show();
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is acted on, so a cancelled posting screen leaves the pager as it is.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case SEND_REPLY:
          // After a new reply or quote the screen moves to the last known page and reloads it.
          setPage(numPages);
          refresh();
          break;
        case EDIT_REPLY:
          refresh();
          break;
      }
    }
  }

  public void share() {
    Resources res = getResources();
    // Shared text: the topic title, a link to the current page, then a line naming the app with
    // its store link.
    String text =
        title.getText() + "\n\n" + "https://www.bhol.co.il/forums/topic.asp?topic_id=" + topic + "&whichpage=" + page + "\n\n"
            + "נשלח מאפליקציית בחדרי חרדים\nhttps://play.google.com/store/apps/details?id=adam.bhol";

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.shareTopic));
    intent.putExtra(Intent.EXTRA_TEXT, text);

    startActivity(Intent.createChooser(intent, res.getString(R.string.share)));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    super.onSharedPreferenceChanged(sharedPreferences, key);

    // Only these two keys rebuild the pager; other changes go only to the base class.
    if (key.equals("fontSize") || key.equals("hideVideo2")) {
      refresh();
    }
  }

  private class TopicPagerAdapter extends BasePageAdapter {
    public TopicPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();

      // Such a fragment gets just the topic and page 1, enough to learn the page count;
      // goToLastPage makes the next setNumPages move to the last page.
      if (position > 45000) { // show last page
        goToLastPage = true;

        args.putInt("topic", topic);
        args.putInt("page", 1);
      } else {
        // Normal pages also carry the forum and moderator flag; position 0 is page 1.
        args.putInt("forum", forum);
        args.putInt("topic", topic);
        args.putBoolean("moderator", moderator);
        args.putInt("page", position + 1);
      }

      TopicFragment frag = new TopicFragment();
      frag.setArguments(args);
      return frag;
    }
  }
}
