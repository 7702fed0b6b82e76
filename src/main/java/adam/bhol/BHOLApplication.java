/*
 * Keeps four in-memory sets of blocked IDs, indexed by the BLOCKED_ constants, in step with the
 * blocked table behind BookmarkProvider. onCreate fills the sets from that table. It then moves
 * any blocked users and topics still stored in the old comma-separated preferences into the table
 * and clears those preferences. The block, update and unblock methods write the table and adjust
 * the matching sets. blockMessage, and unblockUser when it drops a message-set entry, also send
 * the message set to the site's favorites form through refreshBlocked on a background thread. The
 * static instance exposes the object once onCreate has run.
 */
package adam.bhol;

import adam.bhol.provider.BookmarkProvider;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.util.BholUtil;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BHOLApplication extends Application {

	// blocking constants

	public static final int BLOCKED_REPLIES = 0;
	/**
	 * Together with BLOCKED_REPLIES above, these are positions in the blocked list.
	 * initBlockedlist adds the sets in the same order, so the constants and list positions must
	 * stay aligned.
	 */
	public static final int BLOCKED_USER_TOPICS = 1;
	public static final int BLOCKED_MESSAGE = 2;
	public static final int BLOCKED_TOPICS = 3;

	/**
	 * Assigned first thing in onCreate, so other code can reach the application and its blocked
	 * sets through it.
	 */
	public static BHOLApplication instance;

	// holds blocked user and topic IDs
	private List<Set<String>> blocked = new ArrayList<Set<String>>();

	private SharedPreferences prefs;
	private GA ga;

	@Override
	public void onCreate(){

		super.onCreate();
		
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The sets must exist before the old lists below are moved into them.
		initBlockedlist();

		// handle old settings
		String blockedUsers = prefs.getString("BLOCKED_USERS", "");
		String blockedTopics = prefs.getString("BLOCKED_TOPICS", "");

		// Example: bob:12,amy:34 leads to blockUser with bob and 12, then with amy and 34. An
		// empty string splits into one empty token with no colon, so it is skipped.
		if(blockedUsers.length() > 0 || blockedTopics.length() > 0){
			try {
				// move old blocked users to DB
				// blocked user format nick:ID
				// split on blocked users delimiter (,)
				String[] users = blockedUsers.split(",");

				// move to DB
				for (String element : users) {
					String[] user = element.split(":");

					// 2 tokens, first is nick
					if(user.length == 2 && !user[1].equals("386329")){
						blockUser(user[0], user[1]);
					}
				}

				// move old blocked topics to DB
				// blocked topic format name:ID
				// split on blocked topics delimiter (,)
				String[] topics = blockedTopics.split(",");

				// move to DB
				for (String element : topics) {

					String[] topic = element.split(":");

					// Same two-token rule as for users; blockTopic is called once for each valid
					// entry.
					if(topic.length == 2){
						blockTopic(topic[0], topic[1]);
					}
				}
			}
			finally {
				// clean old settings
				prefs.edit().putString("BLOCKED_USERS", "").commit();
				// Both keys are cleared even if a block call above throws, so the migration is not
				// retried on later starts.
				prefs.edit().putString("BLOCKED_TOPICS", "").commit();
			}
		}

		ga = new GA();
		ga.init(prefs);
	}

	/**
	 * Builds the four sets in BLOCKED_ constant order and fills them from every row of the blocked
	 * table. A topic row goes only to the topic set. A user row goes to each set whose reply,
	 * topic or message column is 1, so one user can be in several sets.
	 */
	private void initBlockedlist(){

		// add categories
		Set<String> blockedReplies = new HashSet<String>();
		Set<String> blockedUserTopics = new HashSet<String>();
		Set<String> blockedMessage = new HashSet<String>();
		Set<String> blockedTopics = new HashSet<String>();

		blocked.add(blockedReplies);
		blocked.add(blockedUserTopics);
		blocked.add(blockedMessage);
		blocked.add(blockedTopics);

		Cursor cursor = getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, ForumsDAO.BLOCKED_ALL, null, null, null);

		// add user ID & topic ID from DB to blocked lists
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if(cursor.getInt(cursor.getColumnIndex("type")) == ForumsDAO.TYPE_TOPIC)
				blockedTopics.add(cursor.getString(cursor.getColumnIndex("num")));
			else{
				if(cursor.getInt(cursor.getColumnIndex("reply")) == 1)
					blockedReplies.add(cursor.getString(cursor.getColumnIndex("num")));

				if(cursor.getInt(cursor.getColumnIndex("topic")) == 1)
					blockedUserTopics.add(cursor.getString(cursor.getColumnIndex("num")));

				if(cursor.getInt(cursor.getColumnIndex("message")) == 1)
					blockedMessage.add(cursor.getString(cursor.getColumnIndex("num")));
			}

			cursor.moveToNext();
		}
		cursor.close();
	}

	public GA getGA(){
		return ga;
	}
	
	/**
	 * type must be one of the BLOCKED_ constants, 0 to 3; any other index makes List.get throw
	 * IndexOutOfBoundsException. The stored set itself is returned, so callers see later block and
	 * unblock changes.
	 */
	public Set<String> getBlocked(int type){

		return blocked.get(type);
	}

	/**
	 * Blocks a user's replies and topics. A new ID is inserted with reply and topic on and message
	 * off, and added to those two sets. For an existing row, updateUser turns reply and topic on,
	 * keeps its message flag and syncs all three sets.
	 */
	public void blockUser(String name, String ID){

		Cursor cursor = getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, ForumsDAO.BLOCKED_ALL, "num=?", new String[]{ ID }, null);

		// check if exists
		if(cursor.getCount() == 0){	
			ContentValues values = new ContentValues();
			values.put("num", ID);
			values.put("name", name);
			values.put("type", ForumsDAO.TYPE_USER);
			values.put("reply", 1);
			values.put("topic", 1);
			values.put("message", 0);

			getContentResolver().insert(BookmarkProvider.BLOCKED_CONTENT_URI, values);
			// add to list
			blocked.get(BLOCKED_REPLIES).add(ID);
			blocked.get(BLOCKED_USER_TOPICS).add(ID);
		}
		else{
			// update (which will add to the blocked lists)
			cursor.moveToFirst();

			updateUser(cursor.getInt(cursor.getColumnIndex("_id")),
					ID,
					true,
					true,
					cursor.getInt(cursor.getColumnIndex("message")) == 1);
		}

		cursor.close();		
	}

	/**
	 * Mirrors blockUser for the message flag: a new row has only message on, and an existing row
	 * keeps its reply and topic flags. Unlike blockUser, it then calls refreshBlocked with the ID
	 * so the site is updated too.
	 */
	public void blockMessage(String name, String ID){

		Cursor cursor = getContentResolver().query(BookmarkProvider.BLOCKED_CONTENT_URI, ForumsDAO.BLOCKED_ALL, "num=?", new String[]{ ID }, null);

		// check if exists
		if(cursor.getCount() == 0){	
			ContentValues values = new ContentValues();
			values.put("num", ID);
			values.put("name", name);
			values.put("type", ForumsDAO.TYPE_USER);
			values.put("reply", 0);
			values.put("topic", 0);
			values.put("message", 1);

			getContentResolver().insert(BookmarkProvider.BLOCKED_CONTENT_URI, values);
			// add to list
			blocked.get(BLOCKED_MESSAGE).add(ID);
		}
		else{
			// update (which will add to the blocked lists)
			cursor.moveToFirst();

			updateUser(cursor.getLong(cursor.getColumnIndex("_id")),
					ID,
					cursor.getInt(cursor.getColumnIndex("reply")) == 1,
					cursor.getInt(cursor.getColumnIndex("topic")) == 1,
					true);
		}

		cursor.close();

		refreshBlocked(ID);
	}

	/**
	 * Rewrites the type and the three flags of row _ID, leaving num and name alone. It then makes
	 * each of the three user sets match its flag: true adds ID, false removes it. The topic set is
	 * not touched here.
	 */
	public void updateUser(long _ID, String ID, boolean reply, boolean topic, boolean message){

		ContentValues values = new ContentValues();
		values.put("type", ForumsDAO.TYPE_USER);
		values.put("reply", reply ? 1 : 0);
		values.put("topic", topic ? 1 : 0);
		values.put("message", message ? 1 : 0);

		Uri uri = ContentUris.withAppendedId(BookmarkProvider.BLOCKED_CONTENT_URI, _ID);
		getContentResolver().update(uri, values, null, null);

		// refresh blocked lists
		Set<String> lst = blocked.get(BLOCKED_REPLIES);
		if(reply)
			lst.add(ID);
		else
			lst.remove(ID);

		lst = blocked.get(BLOCKED_USER_TOPICS);
		if(topic)
			lst.add(ID);
		else
			lst.remove(ID);

		lst = blocked.get(BLOCKED_MESSAGE);
		if(message)
			lst.add(ID);
		else
			lst.remove(ID);
	}

	/**
	 * Deletes every table row whose num equals the ID, then drops it from the reply and user-topic
	 * sets. Only if it was in the message set is it removed there and the shortened list sent to
	 * the site, with no new favorite.
	 */
	public void unblockUser(int userId){

		// remove from blocked table
		getContentResolver().delete(BookmarkProvider.BLOCKED_CONTENT_URI , "num=?", new String[]{ String.valueOf(userId) });
		// remove from blocked lists
		blocked.get(BLOCKED_REPLIES).remove("" + userId);
		blocked.get(BLOCKED_USER_TOPICS).remove("" + userId);

		// remove from fav lists as well if exists
		if(blocked.get(BLOCKED_MESSAGE).contains(userId + "")){
			blocked.get(BLOCKED_MESSAGE).remove("" + userId);

			refreshBlocked(null);
		}
	}

	/**
	 * The set ignores a repeated ID, so the in-memory topic set holds each ID once.
	 */
	public void blockTopic(String name, String ID){

		ContentValues values = new ContentValues();
		values.put("num", ID);
		values.put("name", name);
		values.put("type", ForumsDAO.TYPE_TOPIC);
		values.put("reply", 0);
		values.put("topic", 0);
		values.put("message", 0);

		getContentResolver().insert(BookmarkProvider.BLOCKED_CONTENT_URI, values);


		// add to list
		blocked.get(BLOCKED_TOPICS).add(ID);	
	}

	/**
	 * Topic IDs arrive as strings, matching the way blockTopic stored them in both the table and
	 * the set.
	 */
	public void unblockTopic(String topicId){

		// remove from blocked table
		getContentResolver().delete(BookmarkProvider.BLOCKED_CONTENT_URI , "num=?", new String[]{ topicId });
		// remove from blocked lists
		blocked.get(BLOCKED_TOPICS).remove(topicId);
	}

	/**
	 * Builds the form body on the calling thread, so the worker never iterates the shared set.
	 * Each message-set ID becomes an ignor= field: IDs 12 and 34 give ignor=12&ignor=34& in set
	 * order, followed by the fixed fields. When newFriend is set, the favorites page is first
	 * requested with that ID, then the full list is posted.
	 */
	public void refreshBlocked(final String newFriend){

		final StringBuilder query = new StringBuilder();

		Iterator<String> iterator = blocked.get(BLOCKED_MESSAGE).iterator();

		while(iterator.hasNext()){
			query.append("ignor=" + iterator.next() + "&");
		}

		query.append("new_fr=&cmdignor=%F2%E3%EB%EF+%E4%FA%F2%EC%ED");

		Thread t = new Thread(){
			@Override
			public void run(){

				// get cookie
				String cookie = BholUtil.getCookie();

				if(newFriend != null){
					BholUtil.getPage("https://www.bhol.co.il/forums/userfavorites.asp?fr_id=" + newFriend + "&fr_id_type=1", cookie);
				}

				URL url;
				HttpURLConnection conn = null;
				BufferedWriter writer = null;

				try {
					url = new URL("https://www.bhol.co.il/forums/userfavorites.asp");

					conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setInstanceFollowRedirects(true);

					conn.setRequestMethod("POST");
					conn.setRequestProperty("Host", "www.bhol.co.il");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; MSIE 9.0; Windows NT 9.0; en-US)");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("Referer", "https://www.bhol.co.il/");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Origin", "https://www.bhol.co.il");
					// set cookies
					conn.setRequestProperty("Cookie", cookie);
					// This counts characters, which matches the bytes written only while every
					// character of the body is one byte in windows-1255.
					conn.setRequestProperty("Content-Length", Integer.toString(query.length()));
					conn.setUseCaches(false);

					// Closing the writer right after the flush finishes the request body before
					// the response is read.
					writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "windows-1255"));

					writer.write(query.toString());
					writer.flush();					
					writer.close();

					try{
						// get response
						InputStream is = conn.getInputStream();
						// The response is read to the end and discarded. This failure and any I/O
						// error above are ignored, so the table and sets keep the change even if
						// the request fails.
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						// read all, null is the last line
						while (rd.readLine() != null) {
						}
						rd.close();
					}
					catch(Exception e){

					}
				} 
				catch (MalformedURLException e) {
				}
				catch (IOException e) {
				}
				finally{
					// Closes the writer again when an exception skipped the close above.
					if(writer != null){
						try {
							writer.close();
						} catch (IOException e) {
						}
					}
				}
			}
		};
		// start background thread
		t.start();
	}
}
