package lib.core.data.model;

import java.util.List;
import java.util.Map;

/**
 * One forum site: its settings, the server's config, the signed-in user's info, its forums and
 * the cache of the user's subscribed forums.
 */
public class ForumModule {
	public long id;
	public String name;
	/**
	 * The forum's address, ending in "/".
	 */
	public String url;
	public Map<String, Object> config;
	/**
	 * Empty for a guest; holds "user_id" and "username" once signed in.
	 */
	public Map<String, Object> userInfo;
	public List<Forum> forums;
	public List<Forum> subscribedForums;

	public ForumModule(long id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public boolean isLoggedIn() {
		return userInfo != null && userInfo.get("user_id") != null;
	}

	public boolean isGuestSearchEnabled() {
		return config != null && Boolean.TRUE.equals(config.get("guest_search"));
	}

	public boolean supportsUnreadStatus() {
		return config != null && Boolean.TRUE.equals(config.get("unread"));
	}
}
