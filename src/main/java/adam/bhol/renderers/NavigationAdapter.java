/*
 * Feeds a spinner a fixed menu of seven entries. Position 0 shows a changeable default label with
 * no icon, and positions 1 to 6 show fixed labels. The closed spinner uses the header layout built
 * by getView. The open list uses the item layout built by getDropDownView, and only the open list
 * sets icons for positions 1 to 6. The list passed to the constructor decides neither the count
 * nor the labels shown.
 */
package adam.bhol.renderers;

import adam.bhol.R;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	/**
	 * Shown at position 0 in both the header and the drop-down. setDefaultText replaces it, and
	 * the new text appears on the next getView or getDropDownView call for that position.
	 */
	private String	defaultText	= "פורומים";
	private Resources	res;

	public NavigationAdapter(Context context, int textViewResourceId, List<String> items) {
		super(context, textViewResourceId, items);
		this.res = context.getResources();
	}

	public void setDefaultText(String str) {
		defaultText = str;
	}

	@Override
	public int getCount() {
		// Fixed at seven to match cases 0 to 6 in both switch statements, whatever the size of the
		// list given to the constructor.
		return 7;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.action_bar_spinner_header, parent, false);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.spinnerIcon);
		TextView text = (TextView) convertView.findViewById(R.id.spinnerText);

		// Positions 1 to 6 here set only the text, so the header's icon stays as the inflated
		// layout or an earlier bind of this view left it.
		switch (position) {
			case 0:
				text.setText(defaultText);
				// Clears the drawable so that position 0 shows text only, even on a recycled view.
				icon.setImageDrawable(null);
				break;
			case 1:
				text.setText("פורומים");
				break;
			case 2:
				text.setText("הודעות");
				break;
			case 3:
				text.setText("מועדפים");
				break;
			case 4:
				text.setText("חדשות");
				break;
			case 5:
				text.setText("חסומים");
				break;
			case 6:
				text.setText("הגדרות");
				break;
		}

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// This layout differs from the header's, but both must contain the spinnerIcon and
			// spinnerText ids used below.
			convertView = inflater.inflate(R.layout.action_bar_spiner_item, parent, false);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.spinnerIcon);
		TextView text = (TextView) convertView.findViewById(R.id.spinnerText);

		switch (position) {
			case 0:
				text.setText(defaultText);
				icon.setImageDrawable(null);
				break;
			case 1:
				text.setText("פורומים");
				// Each drawable is fetched from resources on every bind, without caching.
				icon.setImageDrawable(res.getDrawable(R.drawable.ic_launcher));
				break;
			case 2:
				text.setText("הודעות");
				icon.setImageDrawable(res.getDrawable(R.drawable.message));
				break;
			case 3:
				text.setText("מועדפים");
				icon.setImageDrawable(res.getDrawable(R.drawable.bookmark));
				break;
			case 4:
				text.setText("חדשות");
				icon.setImageDrawable(res.getDrawable(R.drawable.news));
				break;
			case 5:
				text.setText("חסומים");
				icon.setImageDrawable(res.getDrawable(R.drawable.blocked));
				break;
			case 6:
				text.setText("הגדרות");
				icon.setImageDrawable(res.getDrawable(R.drawable.settings));
				break;
		}

		return convertView;
	}
}
