package adam.bhol.model;

/**
 * A forum in the user's forums list, as stored in the forums table.
 */
public class Forum {

	public long id;
	public String name;
	public int number;
	public boolean sticky;
	public boolean moderator;
	public String lastSeen;
	/** Set when the site lists the forum among those with new messages in the last day. */
	public boolean recent;

	public Forum(long id, String name, int number, boolean sticky, boolean moderator, String lastSeen) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.sticky = sticky;
		this.moderator = moderator;
		this.lastSeen = lastSeen;
	}

	/**
	 * The list row shows this text.
	 */
	@Override
	public String toString() {
		return recent ? name + " (חדש)" : name;
	}
}
