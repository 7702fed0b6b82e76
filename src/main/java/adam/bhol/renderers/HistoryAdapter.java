/*
 * Binds History entries to rows from R.layout.history through a HistoryWrapper cached in the row's
 * tag. The title's alignment comes from the "changeDir" preference, read once at construction.
 * Each row shows the topic name as the title, a combined forum and author line, and the time.
 */
package adam.bhol.renderers;

import adam.bhol.R;
import adam.bhol.model.History;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<History> {

	private List<History>	items;
	private boolean			changeDir;

	public HistoryAdapter(Context context, int textViewResourceId, List<History> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		changeDir = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("changeDir", false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		History history = items.get(position);

		View view;
		HistoryWrapper wrapper = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.history, parent, false);
			wrapper = new HistoryWrapper(view);
			view.setTag(wrapper);
			// Set only on inflation, and recycled rows keep it, because changeDir cannot change
			// within this adapter.
			wrapper.getTitle().setGravity(changeDir ? Gravity.LEFT : Gravity.RIGHT);
		}
		else {
			wrapper = (HistoryWrapper) convertView.getTag();
			view = convertView;
		}

		wrapper.getTitle().setText(history.topicName);
		// Joins forum and author with " - ", so forum "A" and author "B" give "A - B"; a null
		// field appears as "null" through string concatenation.
		wrapper.getAuthor().setText(history.forumName + " - " + history.authorName);
		wrapper.getDate().setText(history.time);

		return view;
	}
}
