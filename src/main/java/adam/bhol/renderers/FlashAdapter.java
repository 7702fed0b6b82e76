/*
 * Binds Flash records to rows inflated from R.layout.flash and caches each row's TextViews in a
 * FlashWrapper stored as the row's tag. The "changeDir" preference is read once in the
 * constructor, so a change to it affects only adapters created afterward.
 */
package adam.bhol.renderers;

import adam.bhol.R;
import adam.bhol.model.Flash;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Can adapt a list of Flash for a ListView.
 * 
 */
public class FlashAdapter extends ArrayAdapter<Flash> {

	private List<Flash>								articles;
	private boolean									changeDir;

	public FlashAdapter(Context context, int textViewResourceId, List<Flash> articles) {
		super(context, textViewResourceId, articles);
		this.articles = articles;
		changeDir = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("changeDir", false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Flash article = articles.get(position);
		View view;

		FlashWrapper wrapper = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.flash, parent, false);
			wrapper = new FlashWrapper(view);
			view.setTag(wrapper);

			// Gravity is set only when a row is first inflated, and recycled rows keep it; this
			// holds because changeDir is fixed for the adapter's lifetime. True gives LEFT, and
			// false or unset gives RIGHT.
			wrapper.getTitle().setGravity(changeDir ? Gravity.LEFT : Gravity.RIGHT);
		}
		else {
			// A recycled row carries the FlashWrapper tag set when this adapter inflated it.
			wrapper = (FlashWrapper) convertView.getTag();
			view = convertView;
		}

		wrapper.getTitle().setText(article.title);
		wrapper.getAuthor().setText(article.author);
		wrapper.getDate().setText(article.date);
		wrapper.getType().setText(article.type);

		return view;
	}
}
