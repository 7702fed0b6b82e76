/*
 * Holds one flash row and looks up each of its four TextViews by id on first request. It keeps
 * each result so later binds of the same row skip findViewById.
 */
package adam.bhol.renderers;

import adam.bhol.R;

import android.view.View;
import android.widget.TextView;

class FlashWrapper {

	View								view;
	TextView							title;
	TextView							author;
	TextView							date;
	TextView							type;

	public FlashWrapper(View row) {
		view = row;
	}

	public TextView getTitle() {
		// A null result is not cached, so the lookup repeats on each call until it finds a view.
		if (title == null) {
			title = (TextView) view.findViewById(R.id.article_title);
		}

		return title;
	}

	public TextView getAuthor() {
		if (author == null) {
			author = (TextView) view.findViewById(R.id.article_author);
		}
		return author;
	}

	public TextView getDate() {
		if (date == null) {
			date = (TextView) view.findViewById(R.id.article_date);
		}
		return date;
	}

	public TextView getType() {
		if (type == null) {
			type = (TextView) view.findViewById(R.id.article_type);
		}
		return type;
	}
}
