package adam.bhol.model;

/**
 * An item of the site's news feed, built by BholUtil.parseArticles.
 */
public class Flash {

	public String type;
	public String link;
	public String title;
	public String author;
	public String date;

	public Flash(String type, String link, String title, String author, String date) {
		this.type = type;
		this.link = link;
		this.title = title;
		this.author = author;
		this.date = date;
	}
}
