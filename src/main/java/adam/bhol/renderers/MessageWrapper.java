/*
 * Caches the title, author and date TextViews of one message row, each looked up by id on first
 * use. It also applies a text style or a text color to all three views at once.
 */
package adam.bhol.renderers;

import adam.bhol.R;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

class MessageWrapper {

	View								view;

	TextView							title;
	TextView							author;
	TextView							date;

	public MessageWrapper(View row) {
		view = row;
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) view.findViewById(R.id.message_title);
		}

		return title;
	}

	public TextView getAuthor() {
		if (author == null) {
			author = (TextView) view.findViewById(R.id.message_author);
		}
		return author;
	}

	public TextView getDate() {
		if (date == null) {
			date = (TextView) view.findViewById(R.id.message_date);
		}
		return date;
	}

	public void setBold(boolean bold) {
		// With a null typeface, TextView uses the default family in the requested style, so any
		// custom font on these views is replaced.
		getTitle().setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		getAuthor().setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		getDate().setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public void setTextColor(int color) {
		// Applies one color to all three views; nothing here keeps or restores the previous color.
		getTitle().setTextColor(color);
		getAuthor().setTextColor(color);
		getDate().setTextColor(color);
	}
}
