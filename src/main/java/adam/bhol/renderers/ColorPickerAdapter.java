/*
 * Supplies a grid of fixed-size square color swatches, one per hex string in the colors array. The
 * constructor parses every string once into colorList, so colorList and colors share indexes.
 * getView paints the parsed int at a position, while getItem returns the original hex string for
 * that same position. The grid recycles cells, so each call repaints and re-ids whatever cell it
 * is given.
 */
package adam.bhol.renderers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {

	private Context											context;
	private List<Integer>									colorList	= new ArrayList<Integer>();
	private int												colorGridColumnWidth;

	/**
	 * Color.parseColor throws IllegalArgumentException on a malformed entry, so every entry here
	 * must be a valid hex color or the constructor fails.
	 */
	public final static String[]							colors		= { "#822111", "#AC2B16", "#CC3A21", "#E66550", "#EFA093", "#F6C5BE", "#A46A21", "#CF8933", "#EAA041", "#FFBC6B", "#FFD6A2", "#FFE6C7", "#AA8831", "#D5AE49", "#F2C960",
			"#FCDA83", "#FCE8B3", "#FEF1D1", "#076239", "#0B804B", "#149E60", "#44B984", "#89D3B2", "#B9E4D0", "#1A764D", "#2A9C68", "#3DC789", "#68DFA9", "#A0EAC9", "#C6F3DE",
			"#1C4587", "#285BAC", "#3C78D8", "#6D9EEB", "#A4C2F4", "#C9DAF8", "#41236D", "#653E9B", "#8E63CE", "#B694E8", "#D0BCF1", "#E4D7F5", "#83334C", "#B65775", "#E07798",
			"#F7A7C0", "#FBC8D9", "#FCDEE8", "#000000", "#434343", "#666666", "#999999", "#CCCCCC", "#EFEFEF" };

	public ColorPickerAdapter(Context c) {
		context = c;

		// Parse the hex strings into color ints
		for (int i = 0; i < colors.length; i++) {
			colorList.add(Color.parseColor(colors[i]));
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageView cell = null;
		if (view == null) {
			cell = new ImageView(context);
			// Converts 50 dp to pixels for both sides; for example, density 1.5 gives 75 px, and
			// the int cast drops any fraction.
			cell.setLayoutParams(new AbsListView.LayoutParams((int) (context.getResources().getDisplayMetrics().density * 50), (int) (context.getResources().getDisplayMetrics().density * 50)));
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			cell = (ImageView) view;
		}

		cell.setBackgroundColor(colorList.get(position));
		// The cell's id is its position, so a click handler can map the view back to an index in
		// colors.
		cell.setId(position);

		return cell;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
