/*
 * Shows one page of a forum's topic list, loaded and parsed off the UI thread, then marked,
 * filtered and bound to a list. onActivityCreated reads the fragment arguments and starts a
 * background load. The load fetches the forum page or search results and pulls out the title, mail
 * count, page count, join request and topics. On page 1 it also works out the discount offset and
 * passes it to the hosting ForumDisplayer. The post step marks topics newer than the stored last
 * visit, drops blocked ones and makes each row open its topic. A long-press stores the topic in a
 * static field, which the context-menu handler then uses to open the last page, show profiles,
 * copy a link, block, bookmark or delete.
 */
package adam.bhol.fragments;

import adam.bhol.BHOLApplication;
import adam.bhol.PostMessageActivity;
import adam.bhol.R;
import adam.bhol.ViewProfile;
import adam.bhol.dialogs.AddBookmarkDialog;
import adam.bhol.model.ForumRequest;
import adam.bhol.model.Topic;
import adam.bhol.paging.ForumDisplayer;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.provider.ForumsDAO;
import adam.bhol.renderers.TopicAdapter;
import adam.bhol.util.BholUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.List;
import java.util.Set;

public class ForumFragment extends BaseListFragment {

	/**
	 * Set by onCreateOptionsMenu's sibling onCreateContextMenu and read by onContextItemSelected
	 * and its dialog callbacks; being static, it is shared by all instances and holds the last
	 * long-pressed topic until the next long-press.
	 */
	private static Topic selected;

	/**
	 * Context-menu item ids; they only need to differ from each other within this menu.
	 */
	private static final int GOTO_LAST_PAGE_CONTEXT_MENU = 1;

	private static final int PROFILE_AUTHOR_CONTEXT_MENU = 2;
	private static final int PROFILE_LAST_CONTEXT_MENU = 3;
	private static final int GET_LINK_CONTEXT_MENU = 4;

	private static final int BLOCK_TOPIC = 5;
	private static final int BLOCK_USER = 6;
	private static final int ADD_BOOKMARK = 7;
	private static final int DELETE_TOPIC = 8;


	private TopicAdapter mAdapter;

	private int forum;

	/**
	 * Passed to parseForum, and on page 1 it decides whether discount counts sticky topics or
	 * missing slots.
	 */
	private boolean sticky;
	private boolean moderator;

	/**
	 * Sent as the DiscountRecord query value and recomputed by the load when page is 1.
	 */
	private int discount;

	/**
	 * Join request parsed from the page. When non-null, the join item is shown, posting is
	 * disabled and an empty topic list ends in a toast.
	 */
	private ForumRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getInt and getBoolean give 0 and false for absent keys, so a missing discount is sent as
		// 0.
		final int page = getArguments().getInt("page");
		this.title = getArguments().getString("title");
		this.forum = getArguments().getInt("forum");
		this.sticky = getArguments().getBoolean("sticky");
		this.moderator = getArguments().getBoolean("moderator");
		this.discount = getArguments().getInt("discount");

		setProgressVisibility(true);
		setEmptyText(R.string.no_topics);

		// Runs with the topics returned by load below, after fields such as numPages, messages and
		// request have been set by it.
		final PostExecute<List<Topic>> post = new PostExecute<List<Topic>>() {

			@Override
			protected void onPostExecute(final List<Topic> result) {
				// The fragment may have been detached while the page loaded; without this check
				// the getActivity() calls below would get null.
				if (getActivity() == null) {
					return;
				}

				// The options menu is enabled only now, so onCreateOptionsMenu sees the request
				// parsed by the load.
				setHasOptionsMenu(true);

				mActivity.setNumPages(numPages);
				// A page made before the first page's discount was known is rebuilt by that call.
				if (getActivity() == null) {
					return;
				}
				mActivity.setMessages(messages);
				mActivity.setBholTitle(title);

				setProgressVisibility(false);

				// An empty list together with a join request returns before any adapter is set, so
				// the list stays empty.
				if (result.size() == 0) {
					if (request != null) {
						Toast
								.makeText(
										getActivity(),
										"הפורום סגור לקריאה. אם ברצונך להצטרף לפורום שלח בקשה למנהל הפורום דרך התפריט.",
										Toast.LENGTH_LONG).show();
						return;
					}
				}

				// comparableDate strings are compared as text with the stored last visit, and the
				// greatest newer one is saved. Example: stored "B", topics "A", "C", "D" gives C
				// and D marked new and "D" stored. On a first visit (null) nothing is marked and
				// nothing is saved.
				ForumsDAO db = new ForumsDAO(getActivity());
				db.open();
				String lastVisited = db.getLastVisited(forum);
				if (lastVisited != null) {
					String newLastVisited = lastVisited;
					for (Topic top : result) {
						if (top.comparableDate != null
								&& top.comparableDate.compareTo(lastVisited) > 0) {
							top.isNew = true;
							if (top.comparableDate.compareTo(newLastVisited) > 0) {
								newLastVisited = top.comparableDate;
							}
						}
					}
					db.setLastVisited(forum, newLastVisited);
				}
				db.close();

				Set<String> users = BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_USER_TOPICS);
				Set<String> topics = BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_TOPICS);

				// Always hide this topic
				topics.add("3173917");

				// Walks backwards so removing index i never shifts entries not yet checked.
				// Example: with 3 topics, removing index 2 leaves indexes 0 and 1 in place.
				for (int i = result.size() - 1; i >= 0; i--) {
					if (users.contains(result.get(i).authorID)
							|| topics.contains(result.get(i).topic)) {
						result.remove(i);
						continue;
					}

					// In this one forum, topics with an id whose title contains a fixed word are
					// also dropped.
					if (forum == 17053 && result.get(i).topic != null) {
						if (result.get(i).title.contains("קורונה")) {
							result.remove(i);
						}

					}

				}

				// The click handler indexes result by row position, which lines up because the
				// adapter is built on this same list.
				mAdapter = new TopicAdapter(getActivity(),
						android.R.layout.simple_list_item_1, result);

				setListAdapter(mAdapter);
				getListView().setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								Intent intent = new Intent(getActivity(),
										TopicDisplayer.class);
								
								// TopicDisplayer receives the topic id, title, R number, forum id
								// and moderator flag.
								intent.putExtra("topic",
										result.get(position).topic);
								intent.putExtra("title",
										result.get(position).title);
								intent.putExtra("R",
										result.get(position).R_num);
								intent.putExtra("forum", forum);
								intent.putExtra("moderator", moderator);
								startActivity(intent);

							}
						});

			}
		};

		// Runs on EXECUTOR. It sets title, messages, numPages, request and discount, which post
		// reads afterwards.
		final DoInBackground<List<Topic>> load = new DoInBackground<List<Topic>>(
				getActivity(), post) {
			@Override
			protected List<Topic> doInBackground() {
				List<Topic> result;
				String html;

				// A search argument switches to the search URL, with the query URL-encoded and no
				// DiscountRecord sent.
				if (getArguments().getString("search") == null) {
					html = BholUtil.getPage(
							"https://www.bhol.co.il/forums/forum.asp?forum_id="
									+ forum + "&page=" + page
									+ "&DiscountRecord=" + discount, BholUtil
									.getCookie());
				} else {
					html = BholUtil.getPage(
							"https://www.bhol.co.il/forums/forum_search.asp?forum_id="
									+ forum + "&page=" + page + "&topic="
									+ BholUtil.urlEncode(getArguments()
											.getString("search")), BholUtil
											.getCookie());
				}

				// Takes the title from the HTML only when none was passed. It skips a fixed 25
				// characters after "<title" and stops at the next " - ". If no " - " follows,
				// substring throws and the title is left unchanged. Titles of 60 or more
				// characters become empty.
				if (getArguments().getString("title") == null) {
					try {
						int start = html.indexOf("<title");
						if (start != -1) {
							title = html
									.substring(start + 25, html.indexOf(
											" - ", start + 26));
							if (title.length() < 60) {
								title = new String(title.toCharArray());
							} else {
								title = "";
							}
						}
					} catch (Exception ignore) {
					}
				}

				// Mail is checked only when the "logged" preference is set; otherwise messages
				// keeps its earlier value.
				if (prefs.getBoolean("logged", false)) {
					messages = BholUtil.checkMail(html);
				}

				numPages = BholUtil.getNumPages(html);
				request = BholUtil.findRequest(html);

				result = BholUtil.parseForum(html, sticky);
				// Only page 1 sets discount. In sticky mode it counts sticky topics, so 3 stickies
				// give 3. Otherwise it is 50 minus the topics found, so 47 topics give 3. The cast
				// throws ClassCastException if the host is another activity.
				if (page == 1) {
					if (sticky) {
						discount = 0;
						for (Topic top : result) {
							if (top.sticky) {
								discount++;
							}
						}
					} else {
						discount = 50 - result.size();
					}

					((ForumDisplayer) mActivity).setDiscount(discount);
				}
				return result;
			}

		};
		EXECUTOR.execute(load);

		// Registered right away, before the adapter exists; onCreateContextMenu reads mAdapter
		// only on a long-press.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The post item's enabled state is set only here when the menu is built, while visibility
		// is refreshed in onPrepareOptionsMenu.
		menu.findItem(R.id.join_forum).setVisible(request != null);
		menu.findItem(R.id.post_message).setEnabled(request == null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.join_forum).setVisible(request != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.join_forum:
			// The join request goes out as a message to the forum's moderator; request is non-null
			// here because the item is visible only then.
			Intent reply = new Intent(getActivity(), PostMessageActivity.class);
			reply.putExtra("title", "בקשת הצטרפות לפורום " + request.name);
			reply.putExtra("forum_id", request.id);
			reply.putExtra("author", request.moderator);
			startActivity(reply);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The row is taken from the long-press position and kept in the static selected for the
		// item handler.
		selected = mAdapter
				.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.add(0, GOTO_LAST_PAGE_CONTEXT_MENU, 0, R.string.gotolastpage);
		menu.add(0, ADD_BOOKMARK, 0, R.string.add_bookmark);
		menu.add(0, GET_LINK_CONTEXT_MENU, 0, R.string.copy_topic_link);
		menu.add(0, BLOCK_TOPIC, 0, R.string.block_topic);
		menu.add(0, BLOCK_USER, 0, R.string.block_user);

		menu.add(0, PROFILE_AUTHOR_CONTEXT_MENU, 0, "הפרופיל של "
				+ selected.author);
		// The last poster's profile is offered only when that id differs from the author's.
		if (!selected.lastID.equals(selected.authorID)) {
			menu.add(0, PROFILE_LAST_CONTEXT_MENU, 0, "הפרופיל של "
					+ selected.last);
		}
		
		if (moderator) {
			menu.add(0, DELETE_TOPIC, 0, "מחק אשכול");
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Topic top = selected;

		switch (item.getItemId()) {

		case GOTO_LAST_PAGE_CONTEXT_MENU:
			Intent intent = new Intent(getActivity(), TopicDisplayer.class);
			intent.putExtra("topic", top.topic);
			// lastPage is parsed as an int; a non-numeric value throws NumberFormatException.
			intent.putExtra("page", Integer.parseInt(top.lastPage));
			intent.putExtra("title", top.title);
			intent.putExtra("forum", this.forum);
			intent.putExtra("moderator", this.moderator);
			intent.putExtra("R", top.R_num);
			startActivity(intent);
			return true;

		case PROFILE_AUTHOR_CONTEXT_MENU:
			Intent authorProfile = new Intent(getActivity(), ViewProfile.class);
			authorProfile.putExtra("user", top.author);
			authorProfile.setData(Uri
					.parse("https://www.bhol.co.il/forums/usercard.asp?uid="
							+ top.authorID));
			startActivity(authorProfile);
			return true;

		case PROFILE_LAST_CONTEXT_MENU:
			Intent lastProfile = new Intent(getActivity(), ViewProfile.class);
			lastProfile.putExtra("user", top.last);
			lastProfile.setData(Uri
					.parse("https://www.bhol.co.il/forums/usercard.asp?uid="
							+ top.lastID));
			startActivity(lastProfile);
			return true;

		case GET_LINK_CONTEXT_MENU:
			BholUtil.copyToClipboard(getActivity(),
					"https://www.bhol.co.il/forums/topic.asp?topic_id="
							+ top.topic, "Topic Link");
			Toast.makeText(getActivity(), "הקישור לאשכול הועתק!",
					Toast.LENGTH_SHORT).show();
			return true;

		case BLOCK_TOPIC:

			// One fixed author id is refused for blocking here and in BLOCK_USER, with a toast and
			// no dialog.
			if (selected.authorID.equals("386329")) {
				Toast.makeText(getActivity(), "אי אפשר לחסום אותי...  P=",
						Toast.LENGTH_LONG).show();
				return true;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The preference defaults to true, so the inverse background is used unless it is
			// turned off.
			if (prefs.getBoolean("switchColor2", true)) {
				builder.setInverseBackgroundForced(true);
			}

			builder.setMessage("לסנן את האשכול \"" + selected.title + "\"?")
					.setCancelable(false).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									// Blocks by title and topic id through the application object;
									// the toast names the blocked title.
									BHOLApplication.instance.blockTopic(
											selected.title,
											selected.topic);
									Toast.makeText(getActivity(),
											"האשכול " + selected.title + " נחסם!",
											Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
			AlertDialog alert = builder.create();
			alert.show();

			return true;

		case BLOCK_USER:
			if (selected.authorID.equals("386329")) {
				Toast.makeText(getActivity(), "אי אפשר לחסום אותי...  P=",
						Toast.LENGTH_LONG).show();
				return true;
			}

			AlertDialog.Builder userBuilder = new AlertDialog.Builder(
					getActivity());
			if (prefs.getBoolean("switchColor2", true)) {
				userBuilder.setInverseBackgroundForced(true);
			}

			userBuilder.setMessage("לסנן את " + selected.author + "?")
					.setCancelable(false).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									// Blocks the author by name and id through the application
									// object.
									BHOLApplication.instance
											.blockUser(
													selected.author,
													selected.authorID);
									Toast.makeText(getActivity(),
											"המשתמש " + selected.author + " נחסם!",
											Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
			AlertDialog userAlert = userBuilder.create();
			userAlert.show();

			return true;

		case ADD_BOOKMARK:
			AddBookmarkDialog bookmarkDialog = new AddBookmarkDialog();
			Bundle args = new Bundle();
			args.putString("name", selected.title);
			// The topic id and last page are parsed as ints for the dialog's arguments, so
			// non-numeric values throw.
			args.putInt("topic", Integer.parseInt(selected.topic));
			args.putInt("page", Integer.parseInt(selected.lastPage));

			bookmarkDialog.setArguments(args);
			bookmarkDialog.show(getActivity().getSupportFragmentManager(),
					"Add Bookmark");

			return true;
			
		case DELETE_TOPIC:
			AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
			if (prefs.getBoolean("switchColor2", true)) {
				deleteBuilder.setInverseBackgroundForced(true);
			}

			deleteBuilder.setMessage("למחוק את האשכול \"" + selected.title + "\"?")
					.setCancelable(false).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Form body for the delete action, with the saved user name
									// and password URL-encoded; absent preferences are sent as
									// empty strings.
									String post = "action=delall&topic_id=" + selected.topic + "&forum_id=" + forum
											+ "&topic=1&reply_id=&OgenAction=&user_id=&user="
											+ BholUtil.urlEncode(prefs.getString("USER_NAME", ""))
											+ "&pass=" + BholUtil.urlEncode(prefs.getString("PASSWORD", ""));
									
									 // Network I/O runs off the UI thread. Its toast tells whether
									 // the site took the delete.
									 final Activity activity = getActivity();
									 // The activity and title are captured now so the thread does
									 // not read getActivity() or the static selected later.
									 final String title = selected.title;
									 new Thread() {

										@Override
										public synchronized void run() {
											BufferedWriter wr = null;
											// Set when the request can't be sent or the site
											// answers with an error status; a slow reply is not.
											boolean failed = false;
											try {
												URL url = new URL("https://www.bhol.co.il/forums/topic_actions.asp?action=process");
												HttpURLConnection con = (HttpURLConnection) url.openConnection();
												con.setDoInput(true);
												con.setDoOutput(true);
												// Connects within 15 seconds, but waits only 2
												// seconds for the reply to be read.
												con.setConnectTimeout(15000);
												con.setReadTimeout(2000);
												con.setInstanceFollowRedirects(true);
												con.setRequestMethod("POST");
												con.setRequestProperty("Host", "www.bhol.co.il");
												con.setRequestProperty("User-Agent",
														"Mozilla/5.0 (Windows; U; MSIE 9.0; Windows NT 9.0; en-US)");
												con.setRequestProperty("Accept", "*/*");
												con.setRequestProperty("Referer", "https://www.bhol.co.il/forums/topic.asp");
												con.setRequestProperty("Cookie", BholUtil.getCookie());
												con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
												con.setRequestProperty("Origin", "https://www.bhol.co.il");
												con.setRequestProperty("Content-Length", "" + post.length());
												con.setUseCaches(false);

												// Write the Post Data
												wr = new BufferedWriter(new OutputStreamWriter(
														con.getOutputStream(), "windows-1255"));
												wr.write(post);
												wr.flush();
												wr.close();

												// Read the result
												try {
													// The reply body is read to the end and thrown away.
													// An error status makes getInputStream throw an
													// IOException, which counts as a failure.
													InputStream is = con.getInputStream();
													BufferedReader br = new BufferedReader(new InputStreamReader(is));
													while (br.readLine() != null) {
														// Nothing to do here...
													}
													br.close();
												} catch (Exception e) {
													failed = !(e instanceof SocketTimeoutException);
												}

												con.disconnect();
											} catch (MalformedURLException ignore) {
												failed = true;
											} catch (IOException ignore) {
												failed = true;
											} finally {
												if (wr != null) {
													try {
														wr.close();
													} catch (IOException ignore) {
													}
												}
											}
											// The result is carried to the UI thread through the
											// captured activity, because a Toast must be shown
											// there.
											final boolean deleted = !failed;
											activity.runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(activity, deleted ? "האשכול " + title + " נמחק!"
															: activity.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
												}
											});
										}

									}.start();

									// The dialog closes right after the thread starts and does not
									// wait for the request.
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
			AlertDialog deleteAlert = deleteBuilder.create();
			deleteAlert.show();
			
			return true;
		}

		// Ids not handled here go to the superclass.
		return super.onContextItemSelected(item);
	}

}
