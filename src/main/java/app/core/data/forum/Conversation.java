package app.core.data.forum;

import java.util.Date;
import java.util.Map;

public class Conversation {
	public String id;
	/**
	 * The starter's user id, the key into participants.
	 */
	public String author;
	public String title;
	public Date date;
	/**
	 * User id to a map with "username" (byte[]) and "icon_url".
	 */
	public Map<String, Object> participants;
}
