package adam.bhol.model;

/**
 * A post of a topic page, built by BholUtil.parseTopic.
 */
public class Reply {

	public String userID;
	/** The post's number in the whole topic; "0" is the topic's opening post. */
	public String replyOrder;
	public String userName;
	public String replyID;
	public String sent;
	public String subject;
	public String reply;
	/** The footer cell; it contains "girl.gif" for a woman. */
	public String sex;

	public Reply(String userID, String replyOrder, String userName, String replyID, String sent, String subject,
			String reply, String sex) {
		this.userID = userID;
		this.replyOrder = replyOrder;
		this.userName = userName;
		this.replyID = replyID;
		this.sent = sent;
		this.subject = subject;
		this.reply = reply;
		this.sex = sex;
	}
}
