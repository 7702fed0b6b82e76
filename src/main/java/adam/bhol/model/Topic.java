package adam.bhol.model;

import adam.bhol.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row of a forum page, built by BholUtil.parseForum.
 */
public class Topic {

	private static final Pattern datePattern = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})\\s+(\\d{1,2}):(\\d{2})");
	private static final Pattern colorPattern = Pattern.compile("color\\s*[=:]\\s*[\"']?\\s*([#\\w]+)");

	public String replies;
	public String views;
	public String topic;
	public String lastPage;
	public String R_num;
	public String date;
	public String author;
	public String authorID;
	public String last;
	public String lastID;
	public String title;
	public boolean sticky;
	public boolean locked;
	public boolean image;
	public boolean isNew;
	/** The date as yyyy/MM/dd HH:mm, so text order is time order; null when the date can't be read. */
	public String comparableDate;
	/** Colour resources of the author's and the last poster's names, 0 for none. */
	public int authorColor;
	public int lastColor;

	public Topic(String replies, String views, String topic, String lastPage, String R_num, String date, String author,
			String authorID, String last, String lastID, String title, boolean sticky, boolean locked, boolean image) {
		this.replies = replies;
		this.views = views;
		this.topic = topic;
		this.lastPage = lastPage;
		this.R_num = R_num;
		this.date = date;
		this.author = stripTags(author);
		this.authorColor = colorOf(author);
		this.authorID = authorID;
		this.last = stripTags(last);
		this.lastColor = colorOf(last);
		this.lastID = lastID;
		this.title = title;
		this.sticky = sticky;
		this.locked = locked;
		this.image = image;

		Matcher m = datePattern.matcher(date);
		if (m.find()) {
			String year = m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3);
			comparableDate = year + "/" + twoDigits(m.group(2)) + "/" + twoDigits(m.group(1)) + " "
					+ twoDigits(m.group(4)) + ":" + m.group(5);
		}
	}

	private static String twoDigits(String s) {
		return s.length() == 1 ? "0" + s : s;
	}

	private static String stripTags(String markup) {
		return markup.replaceAll("<[^>]*>", "").trim();
	}

	/**
	 * The site colours some names with a font or span colour; the known ones map to the app's colours.
	 */
	private static int colorOf(String markup) {
		Matcher m = colorPattern.matcher(markup);
		if (!m.find())
			return 0;
		String color = m.group(1).toLowerCase();
		if (color.equals("blue") || color.equals("#0000ff"))
			return R.color.blue;
		if (color.equals("red") || color.equals("darkred") || color.equals("#ff0000"))
			return R.color.darkred;
		if (color.equals("green") || color.equals("#008000"))
			return R.color.green;
		if (color.equals("navy"))
			return R.color.navy;
		if (color.equals("gray") || color.equals("grey"))
			return R.color.gray;
		return 0;
	}
}
