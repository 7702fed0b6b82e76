package adam.bhol.model;

/**
 * The join request link of a forum closed to reading, found by BholUtil.findRequest.
 */
public class ForumRequest {

	public String id;
	public String name;
	public String moderator;

	public ForumRequest(String id, String name, String moderator) {
		this.id = id;
		this.name = name;
		this.moderator = moderator;
	}
}
