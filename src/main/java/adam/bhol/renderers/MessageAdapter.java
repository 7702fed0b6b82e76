/*
 * Renders private messages from R.layout.inbox, marking unread ones with bold text and a highlight
 * background. Three display preferences are read once at construction. The outbox flag chooses
 * which fixed prefix goes before the author name. A MessageWrapper stored as each row's tag caches
 * the row's views across recycling.
 */
package adam.bhol.renderers;

import adam.bhol.R;
import adam.bhol.model.PMessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<PMessage> {

	private List<PMessage>	messages;
	private Resources		res;
	private boolean			outbox;
	private boolean			changeDir;
	private boolean			switchColors;
	private boolean			listBackground;

	public MessageAdapter(Context context, int textViewResourceId, List<PMessage> messages, boolean outbox) {
		super(context, textViewResourceId, messages);

		this.messages = messages;
		this.res = context.getResources();
		this.outbox = outbox;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		changeDir = sharedPrefs.getBoolean("changeDir", false);
		// Defaults to true when unset, unlike the other two flags, which default to false.
		switchColors = sharedPrefs.getBoolean("switchColor2", true);
		listBackground = sharedPrefs.getBoolean("listBackground", false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PMessage message = messages.get(position);

		View view;
		MessageWrapper wrapper = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.inbox, parent, false);
			wrapper = new MessageWrapper(view);
			view.setTag(wrapper);
			wrapper.getTitle().setGravity(changeDir ? Gravity.LEFT : Gravity.RIGHT);
		}
		else {
			wrapper = (MessageWrapper) convertView.getTag();
			view = convertView;
		}

		// Both branches set the text weight and the background, so a recycled row never keeps the
		// state of the message it showed before.
		if (message.isNew) {
			wrapper.setBold(true);
			// switchColors picks the highlight; with its default of true, a new message gets
			// R.color.PowderBlue, otherwise R.color.navy.
			view.setBackgroundColor(res.getColor(switchColors ? R.color.PowderBlue : R.color.navy));
		}
		else {
			wrapper.setBold(false);
			// Without listBackground, read rows are transparent and show what lies behind the
			// list; with it, switchColors picks white (true) or black (false).
			view.setBackgroundColor(listBackground ? res.getColor(switchColors ? R.color.white : R.color.black) : Color.TRANSPARENT);
		}

		wrapper.getTitle().setText(message.title);
		// The chosen prefix ends in a space, which separates it from the author name.
		wrapper.getAuthor().setText((outbox ? "אל: " : "מאת: ") + message.author);
		wrapper.getDate().setText(message.date);

		return view;
	}
}
