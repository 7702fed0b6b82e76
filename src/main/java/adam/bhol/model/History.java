package adam.bhol.model;

/**
 * A post in a user's posts list, built by BholUtil.parseHistory.
 */
public class History {

	public int forumNumber;
	public String forumName;
	public String time;
	public String authorName;
	public String topicNumber;
	public String topicName;

	/**
	 * The user id is the page's own user, so it is not kept.
	 */
	public History(String forumNumber, String forumName, String time, String userID, String authorName,
			String topicNumber, String topicName) {
		this.forumNumber = Integer.parseInt(forumNumber);
		this.forumName = forumName;
		this.time = time;
		this.authorName = authorName;
		this.topicNumber = topicNumber;
		this.topicName = topicName;
	}
}
