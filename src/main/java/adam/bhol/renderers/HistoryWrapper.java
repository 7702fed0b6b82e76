/*
 * Caches the title, author and date TextViews of one history row, looking each up by id on first
 * use and reusing it on later binds of the recycled row.
 */
package adam.bhol.renderers;

import adam.bhol.R;

import android.view.View;
import android.widget.TextView;

class HistoryWrapper {

	View								view;

	TextView							title;
	TextView							author;
	TextView							date;

	public HistoryWrapper(View row) {
		view = row;
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) view.findViewById(R.id.history_title);
		}

		return title;
	}

	public TextView getAuthor() {
		if (author == null) {
			author = (TextView) view.findViewById(R.id.history_author);
		}
		return author;
	}

	public TextView getDate() {
		if (date == null) {
			date = (TextView) view.findViewById(R.id.history_date);
		}
		return date;
	}
}
