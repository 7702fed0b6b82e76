package adam.bhol.fragments;

import adam.bhol.BHOLApplication;
import adam.bhol.R;
import adam.bhol.model.Reply;
import adam.bhol.paging.TopicDisplayer;
import adam.bhol.renderers.ReplyAdapter;
import adam.bhol.util.BholUtil;

import android.os.Bundle;

import java.util.List;
import java.util.Set;

/**
 * One page of a topic: its replies, less those of users blocked for replies.
 */
public class TopicFragment extends BaseListFragment {

	/** The forum the page links to, -1 when it has none. */
	private int forumNumber = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final int page = getArguments().getInt("page");
		final int topic = getArguments().getInt("topic");
		final int forum = getArguments().getInt("forum");
		final boolean moderator = getArguments().getBoolean("moderator");

		setProgressVisibility(true);
		setEmptyText(R.string.no_messages);

		PostExecute<List<Reply>> post = new PostExecute<List<Reply>>() {
			@Override
			protected void onPostExecute(List<Reply> result) {
				if (getActivity() == null)
					return;

				mActivity.setMessages(messages);
				mActivity.setBholTitle(title);
				// A topic opened without its forum (a link, the last page) learns it from the page.
				if (forum < 1 && forumNumber > 0)
					((TopicDisplayer) mActivity).setForum(forumNumber);

				setListAdapter(new ReplyAdapter(getActivity(), android.R.layout.simple_list_item_1, result, moderator));
				setProgressVisibility(false);
				// Last, as it may rebuild the pager and so remove this page (the last page of a topic).
				mActivity.setNumPages(numPages);
			}
		};

		DoInBackground<List<Reply>> load = new DoInBackground<List<Reply>>(getActivity(), post) {
			@Override
			protected List<Reply> doInBackground() {
				String html = BholUtil.getPage("https://www.bhol.co.il/forums/topic.asp?topic_id=" + topic + "&whichpage="
						+ page, BholUtil.getCookie());

				if (prefs.getBoolean("logged", false))
					messages = BholUtil.checkMail(html);
				numPages = BholUtil.getNumPages(html);
				title = BholUtil.getTopicTitle(html);
				try {
					forumNumber = BholUtil.getForumNumber(html);
				} catch (RuntimeException e) {
					// a page without a forum link
				}

				List<Reply> replies = BholUtil.parseTopic(html);
				Set<String> blocked = BHOLApplication.instance.getBlocked(BHOLApplication.BLOCKED_REPLIES);
				for (int i = replies.size() - 1; i >= 0; i--) {
					if (blocked.contains(replies.get(i).userID))
						replies.remove(i);
				}
				return replies;
			}
		};
		EXECUTOR.execute(load);
	}
}
