/*
 * Loads one page of a user's message history off the UI thread and shows it as a list in which
 * tapping a row opens that topic. The background task fetches the page HTML, stores the
 * unread-mail count, page title and page count in inherited fields, and returns the parsed rows.
 * The post-execute step then reads those fields, so it depends on the task having finished first.
 * It fills the list, sets the activity's title, page count and message count, and hides the
 * spinner.
 */
package adam.bhol.fragments;

import adam.bhol.R;
import adam.bhol.model.History;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.renderers.HistoryAdapter;
import adam.bhol.util.BholUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public class HistoryFragment extends BaseListFragment {

	private HistoryAdapter mAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both arguments are read with getInt, so a missing one becomes 0.
		final int page = getArguments().getInt("page");
		final int user = getArguments().getInt("user");
		
		setProgressVisibility(true);
		setEmptyText(R.string.no_messages);
		
		PostExecute<List<History>> postExecute = new PostExecute<List<History>>() {
			
			@Override
			protected void onPostExecute(final List<History> result) {
				// A null activity means the fragment was detached before the load finished, so no
				// UI is touched.
				if (getActivity() == null)
					return;
					
				// A "username" argument takes priority over the title parsed from the page.
				if (getArguments().getString("username") != null)
					mActivity.setBholTitle("ההודעות של " + getArguments().getString("username"));
				else
					mActivity.setBholTitle("ההודעות של " + title);
				mAdapter = new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1, result);
				setListAdapter(mAdapter);
				
		        mActivity.setNumPages(numPages);
		        mActivity.setMessages(messages);
		        setProgressVisibility(false);
		        
		        // The listener indexes into the same list that was given to the adapter, so each
		        // row position maps to its History entry.
		        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			    		Intent intent = new Intent(getActivity(), TopicDisplayer.class);
			    		intent.putExtra("topic", result.get(position).topicNumber);
			    		intent.putExtra("title", result.get(position).topicName);
			    		intent.putExtra("forum", result.get(position).forumNumber);
			    		startActivity(intent);
			        }
			    });
			}
		};
		
		DoInBackground<List<History>> backgroundTask = new DoInBackground<List<History>>(getActivity(), postExecute) {
			@Override
			protected List<History> doInBackground() {
				String html = BholUtil.getPage("https://www.bhol.co.il/forums/search_user.asp?userid=" + user + "&PageNumber=" + page, null);
				// When the user is not logged in, messages is left at its earlier value.
				if (prefs.getBoolean("logged", false))
					messages = BholUtil.checkMail(html);
				title = BholUtil.getHistoryTitle(html);
				
				// One specific user id gets a single history page
				if (user == 468603)
					numPages = 1;
				else
					numPages = 350;
				return BholUtil.parseHistory(html);				
			}
		};
		
		EXECUTOR.execute(backgroundTask);
		
	}
}
