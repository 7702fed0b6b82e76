/*
 * Shows one page of private messages, from the inbox or the outbox, with per-message actions to
 * delete, mark, view the profile or block the sender. Each load logs in again on a background
 * thread and fetches the page with the cookie. The post step then either reports a failed login or
 * fills the list. Tapping a row opens MessageActivity for a result, and onActivityResult turns the
 * returned code into a delete or a mark. onCreateContextMenu stores the pressed message in the
 * static selected, and onContextItemSelected reads it, so the menu must be built before an item is
 * handled. Delete and mark each run on their own thread.
 */
package adam.bhol.fragments;

import adam.bhol.BHOLApplication;
import adam.bhol.MessageActivity;
import adam.bhol.R;
import adam.bhol.ViewProfile;
import adam.bhol.model.PMessage;
import adam.bhol.renderers.MessageAdapter;
import adam.bhol.util.BholUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class InboxFragment extends BaseListFragment {

	private MessageAdapter mAdapter;
	/**
	 * Written by the background task and read in the post step to choose between the toast and the
	 * list.
	 */
	private boolean loggedIn;
	private boolean outbox;
	/**
	 * Static, so it is shared by every instance of this fragment and holds whichever message last
	 * opened a context menu.
	 */
	private static PMessage selected;
    private static final int DELETE_MESSAGE_CONTEXT_MENU = 71;
    private static final int MARK_READ_MESSAGE_CONTEXT_MENU = 72;
    private static final int PROFILE_MESSAGE_CONTEXT_MENU = 74;
    private static final int BLOCK_USER_CONTEXT_MENU = 75;
	/**
	 * Request code for MessageActivity, and the only one that onActivityResult acts on.
	 */
	private static final int READ_MESSAGE = 1;
	/**
	 * Result codes that onActivityResult expects back from the message screen.
	 */
	private static final int DELETE_MESSAGE_RESULT = 2;
	private static final int MARK_READ_MESSAGE_RESULT = 3;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final int page = getArguments().getInt("page");
		// This flag picks the page URL and its parameter name, the delete target and the adapter's
		// display mode.
		outbox = getArguments().getBoolean("outbox");
		
		setProgressVisibility(true);
		setEmptyText(R.string.no_messages);

		PostExecute<List<PMessage>> postExecute = new PostExecute<List<PMessage>>() {
			
			@Override
			protected void onPostExecute(final List<PMessage> result) {
				if (getActivity() == null)
					return;
					
				// On a failed login the toast is shown, the spinner goes and the list is never filled.
				if (!loggedIn) {
					Toast.makeText(getActivity(), getResources().getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
					setProgressVisibility(false);
					return;
				}
				
				mAdapter = new MessageAdapter(getActivity(), android.R.layout.simple_list_item_1, result, outbox);
				setListAdapter(mAdapter);

				// Inbox doesn't have page numbering
                mActivity.setNumPages(350);
                mActivity.setBholTitle(outbox ? "הודעות יוצאות" : "הודעות נכנסות");
                setProgressVisibility(false);
				
    	        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    		    		Intent intent = new Intent(getActivity(), MessageActivity.class);
    		    		intent.putExtra("message", result.get(position).number);
    		    		intent.putExtra("title", result.get(position).title);
    		    		intent.putExtra("time", result.get(position).date);
    		    		intent.putExtra("author", result.get(position).user);
    		    		intent.putExtra("username", result.get(position).author);
    					startActivityForResult(intent, READ_MESSAGE);
    		        }
    		    });
			}
		};
		
		DoInBackground<List<PMessage>> backgroundTask = new DoInBackground<List<PMessage>>(getActivity(), postExecute) {
			@Override
			protected List<PMessage> doInBackground() {
				// The cookie is taken before login runs, and it is the value sent with the page
				// request.
				String cookie = BholUtil.getCookie();
				
				// A null login result counts as failure, and both the logged flag and the stored
				// cookie in the preferences are reset.
				if (BholUtil.login(prefs) == null) {
					loggedIn = false;
					prefs.edit().putBoolean("logged", false).commit();
					prefs.edit().putString("cookie", "").commit();
				} else {
					loggedIn = true;
				}
				// For page 2 this gives msgbox_inbox.asp?whichpage=2 in the inbox, or
				// msgbox_outbox.asp?page=2 in the outbox.
				String html = BholUtil.getPage("https://www.bhol.co.il/forums/msgbox_" + (outbox ? "outbox" : "inbox") + ".asp?"
						+ (outbox ? "page" : "whichpage") + "=" + page, cookie);
				return BholUtil.parseInbox(html);				
			}
		};
		
		EXECUTOR.execute(backgroundTask);
		// The context menu reads mAdapter, which is set only once the load has finished.
		registerForContextMenu(getListView());
	}
	
	/**
	 * Reload the conversations list when the user exit the conversation
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == READ_MESSAGE) {
			switch (resultCode) {
			case DELETE_MESSAGE_RESULT:
				// A missing "message" extra gives id 0. delete refreshes once the site has answered.
				delete(data.getIntExtra("message", 0));
		        break;
			case MARK_READ_MESSAGE_RESULT:
				// The list is refreshed straight away; markAsNotRead does not wait for the site's
				// reply.
				markAsNotRead(data.getIntExtra("message", 0));
				mActivity.refresh();
				break;
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position from the menu info indexes the adapter, and the message is kept in selected
		// for onContextItemSelected.
		selected  = mAdapter.getItem(info.position);
		menu.add(0, DELETE_MESSAGE_CONTEXT_MENU, 0, R.string.delete_message);
		// The mark option appears only for inbox messages whose isNew is false.
		if (!selected.isNew && !outbox) {
			menu.add(0, MARK_READ_MESSAGE_CONTEXT_MENU, 0, R.string.mark_read_message);
		}
		menu.add(0, PROFILE_MESSAGE_CONTEXT_MENU, 0, "הפרופיל של " + selected.author);
		menu.add(0, BLOCK_USER_CONTEXT_MENU, 0, R.string.block_user);
	}
	
	/**
	 * Receive the user's choice from the context menu of the message.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Copied to a final local so that the delete dialog acts on the message that was chosen
		// here.
		final PMessage message = selected;
		
		switch (item.getItemId()) {
		case DELETE_MESSAGE_CONTEXT_MENU:
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    // The switchColor2 preference, which defaults to true, forces the dialog's inverse
		    // background.
		    if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("switchColor2", true))
		    	builder.setInverseBackgroundForced(true);
			builder.setMessage(R.string.delete_confirm)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			        	   delete(message.number);
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			builder.create().show();
			return true;
		case MARK_READ_MESSAGE_CONTEXT_MENU:
			markAsNotRead(message.number);
			// The local copy is flagged as new right away, so its mark option stays hidden without
			// waiting for a reload.
			message.isNew = true;
			mActivity.refresh();
			return true;
		case PROFILE_MESSAGE_CONTEXT_MENU:
			Intent intent = new Intent(getActivity(), ViewProfile.class);
			intent.setData(Uri.parse("https://www.bhol.co.il/forums/usercard.asp?uid="
					+ message.user));
			startActivity(intent);
			return true;
		case BLOCK_USER_CONTEXT_MENU:
			
			// One fixed user id cannot be blocked; a toast is shown and no dialog opens.
			if (selected.user == 386329) {
			    Toast.makeText(getActivity(), "אי אפשר לחסום אותי...  P=", Toast.LENGTH_LONG).show();
			    return true;
			}
			
			builder = new AlertDialog.Builder(getActivity());
		    if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("switchColor2", true))
		    	builder.setInverseBackgroundForced(true);
			builder.setMessage("לחסום את " + selected.author + " לקבלת הודעות פרטיות?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	dialog.dismiss();
                    	// Reads the static selected at the moment Yes is pressed, and passes the
                    	// author name together with the user id as a string.
                    	BHOLApplication.instance.blockMessage(selected.author, "" + selected.user);
	           		    Toast.makeText(getActivity(), "המשתמש " + selected.author + " נחסם להודעות פרטיות!", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Sends a GET with msg_id and do=1 on a new thread. The response is ignored, and nothing
	 * reports success or failure.
	 */
	private void markAsNotRead(final int messageNum) {
		final String cookie = BholUtil.getCookie();
        new Thread() {
            public synchronized void run() {
				BholUtil.getPage("https://www.bhol.co.il/forums/msgbox_inbox.asp?msg_id=" + messageNum + "&do=1", cookie);
            }
        }.start();
	}

	private void delete(final int messageId) {
		// Form body; for message 123 in the inbox it is "del=in&msg=123".
		final String message = "del=" + (outbox ? "out" : "in") + "&msg=" + messageId; 
		final String cookie = BholUtil.getCookie();
        new Thread() {
        	public synchronized void run() {
                try {
    	            URL url = new URL("https://forums.bhol.co.il/forums/msgbox_delete.asp");
    	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	            
    	            conn.setRequestMethod("POST");
    	    		conn.setUseCaches(false);
    	    	    conn.setDoOutput(true);
    	    	    conn.setDoInput(true);
    	    	    conn.setRequestProperty("Connection", "close");
    	    	    conn.setRequestProperty("Host", "forums.bhol.co.il");
    	    	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	    	    conn.setRequestProperty("Cookie", cookie);
    	    	    // writeBytes sends one byte per char, so the length matches this ASCII-only
    	    	    // body.
    	    	    conn.setRequestProperty("Content-Length", "" + message.length());
    	    	    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    	    	    wr.writeBytes(message);
    	    	    wr.flush();
    	    	    wr.close();

    	    	    // The response is read fully and discarded. The list is refreshed once the site
    	    	    // has answered; a failure, such as an error status, is told instead.
    	    	    InputStream inputStream = conn.getInputStream();
    	    	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    	            while (reader.readLine() != null);
    	            reader.close();
    	            // This runs on a worker thread, so the refresh is posted to the UI thread.
    	            mActivity.runOnUiThread(new Runnable() {
    	            	public void run() {
    	            		mActivity.refresh();
    	            	}
    	            });
                } catch (Exception e) {
    	            mActivity.runOnUiThread(new Runnable() {
    	            	public void run() {
    	            		Toast.makeText(mActivity, R.string.delete_failed, Toast.LENGTH_SHORT).show();
    	            	}
    	            });
                }
        	}
        }.start();
    }
}
