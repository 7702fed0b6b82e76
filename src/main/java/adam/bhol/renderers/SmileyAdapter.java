/*
 * Turns a list of drawable resource ids into image views, one per position, reusing convertView
 * when one is given.
 */
package adam.bhol.renderers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class SmileyAdapter extends BaseAdapter {
	@Override
	public int getCount() {
		return smileys.size();
	}

	@Override
	public Object getItem(int position) {
		return smileys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgView;
		if(convertView == null) {
		    imgView = new ImageView(context);
		    // Size and padding are raw pixels, not density-scaled: a 35 by 35 cell with 5 on each
		    // side leaves 25 for the image.
		    imgView.setLayoutParams(new AbsListView.LayoutParams(35, 35));
		    imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    imgView.setPadding(5, 5, 5, 5);
		} else {
		    // Reuse the convertview
			imgView = (ImageView) convertView;
		}
		imgView.setImageResource(smileys.get(position));
		return imgView;
	}

	public SmileyAdapter(Context context, List<Integer> smileys) {
		this.context = context;
		this.smileys = smileys;
	}

	private Context context;
	private List<Integer> smileys;
}
