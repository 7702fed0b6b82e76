/*
 * Holds one inflated topic row and hands out its child views. Each child is looked up by id on
 * first request and cached in a field, so later binds of a recycled row skip findViewById.
 */
package adam.bhol.renderers;

import adam.bhol.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class TopicWrapper {
	TextView author;
	TextView lastReply;
	TextView lastAuthor;
	TextView replies;
	TextView views;
	TextView title;
	ImageView locked;
	ImageView image;

	public TopicWrapper(View base) {
		view = base;
	}

	public TextView getTitle() {
		if (title == null) {
			// If the id is not found, the field stays null, so the lookup repeats on each call and
			// callers get null.
			title = (TextView) view.findViewById(R.id.topic_name);
		}

		return title;
	}

	public TextView getViews() {
		if (views == null) {
			views = (TextView) view.findViewById(R.id.views);
		}

		return views;
	}

	public TextView getReplies() {
		if (replies == null) {
			replies = (TextView) view.findViewById(R.id.replies);
		}

		return replies;
	}

	public TextView getLastReply() {
		if (lastReply == null) {
			lastReply = (TextView) view.findViewById(R.id.last_reply);
		}

		return lastReply;
	}

	public TextView getLastAuthor() {
		if (lastAuthor == null) {
			lastAuthor = (TextView) view.findViewById(R.id.last_author);
		}

		return lastAuthor;
	}

	public TextView getAuthor() {
		if (author == null) {
			author = (TextView) view.findViewById(R.id.topic_author);
		}

		return author;
	}

	public ImageView getLocked() {
		if (locked == null) {
			locked = (ImageView) view.findViewById(R.id.locked);
		}

		return locked;
	}

	public ImageView getImage() {
		if (image == null) {
			image = (ImageView) view.findViewById(R.id.image);
		}

		return image;
	}

	/**
	 * The row root that every getter searches; the constructor sets it once.
	 */
	View view = null;
}
