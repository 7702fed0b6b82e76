/*
 * Binds forum topics to rows inflated from the topic layout, and recycles rows through a
 * TopicWrapper kept in each row's tag. Style flags are read from preferences once in the
 * constructor, so later preference changes show only in a new adapter. Settings that do not depend
 * on the topic are applied only when a row is inflated. Everything per topic is set on every bind,
 * so a recycled row carries nothing over from its previous topic.
 */
package adam.bhol.renderers;

import adam.bhol.R;
import adam.bhol.model.Topic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TopicAdapter extends ArrayAdapter<Topic> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Topic topic = topics.get(position);

		View row = convertView;
		TopicWrapper wrapper;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.topic, parent, false);
			wrapper = new TopicWrapper(row);
			row.setTag(wrapper);

			wrapper.getTitle().setGravity(changeDir? Gravity.LEFT:Gravity.RIGHT);

			wrapper.getReplies().setTextColor(switchColors? res.getColor(R.color.green):res.getColor(R.color.PaleGreen));
			wrapper.getViews().setTextColor(switchColors? res.getColor(R.color.dodgerBlue):res.getColor(R.color.dodgerBlue));
		} else
			wrapper = (TopicWrapper) row.getTag();

		// New topics get a highlight; others get white or black when listBackground is on, and
		// transparent otherwise.
		if (topic.isNew)
			row.setBackgroundColor(switchColors? res.getColor(R.color.OldLace):res.getColor(R.color.gray));
		else
			row.setBackgroundColor(listBackground? res.getColor(switchColors? R.color.white:R.color.black):Color.TRANSPARENT);
		if (topic.sticky) {
			wrapper.getTitle().setTextColor(switchColors? res.getColor(R.color.darkred):res.getColor(R.color.IndianRed));
		} else {
			wrapper.getTitle().setTextColor(switchColors? res.getColor(R.color.MediumBlue):res.getColor(R.color.SkyBlue));
		}

		wrapper.getLocked().setVisibility(topic.locked ? View.VISIBLE : View.GONE);
		wrapper.getImage().setVisibility(topic.image ? View.VISIBLE : View.GONE);

		// The title is parsed as HTML, so entities and tags in it render rather than showing as
		// text.
		wrapper.getTitle().setText(Html.fromHtml(topic.title));
		wrapper.getReplies().setText(topic.replies + " תגובות");
		wrapper.getViews().setText(topic.views + " צפיות");
		wrapper.getLastReply().setText(" - " + topic.date + " :");
		wrapper.getAuthor().setText(topic.author);

		// authorColor and lastColor hold color resource ids, with 0 meaning none; with none, the
		// text takes lastReply's default color. Blue is swapped for RoyalBlue when switchColors is
		// off.
		if (topic.authorColor != 0) {
			if (!switchColors && topic.authorColor == R.color.blue) {
				wrapper.getAuthor().setTextColor(res.getColor(R.color.RoyalBlue));
			} else {
				wrapper.getAuthor().setTextColor(res.getColor(topic.authorColor));
			}
		} else {
			wrapper.getAuthor().setTextColor(wrapper.getLastReply().getTextColors().getDefaultColor());
		}

		wrapper.getLastAuthor().setText(topic.last);

		if (topic.lastColor != 0)
			wrapper.getLastAuthor().setTextColor(res.getColor(topic.lastColor));
		else
			wrapper.getLastAuthor().setTextColor(wrapper.getLastReply().getTextColors().getDefaultColor());
		return row;
	}

	public TopicAdapter(Context context, int textViewResourceId, List<Topic> topicList) {
		super(context, textViewResourceId, topicList);
		res = context.getResources();
		topics = topicList;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		changeDir = prefs.getBoolean("changeDir", false);
		switchColors = prefs.getBoolean("switchColor2", true);
		listBackground = prefs.getBoolean("listBackground", false);
	}

	private Resources res;
	private List<Topic> topics;
	private boolean switchColors, listBackground, changeDir;
}
