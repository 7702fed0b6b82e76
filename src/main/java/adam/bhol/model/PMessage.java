package adam.bhol.model;

/**
 * A private message row of the inbox or outbox, built by BholUtil.parseInbox.
 */
public class PMessage {

	public String date;
	public int user;
	public String author;
	public int number;
	public String title;
	public boolean isNew;

	public PMessage(String date, int user, String author, int number, String title, boolean isNew) {
		this.date = date;
		this.user = user;
		this.author = author;
		this.number = number;
		this.title = title;
		this.isNew = isNew;
	}
}
