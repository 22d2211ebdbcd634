/*
 * Manages a single forum module. Every method that takes a moduleId resolves it through getModule,
 * so callers must pass module.id: any other id gives null, and the methods that then read or write
 * a field on it throw. Loaded data (config, user info, forums and the subscribed-forum cache) is
 * stored on the module object itself, so anything else holding that module sees it. The topic-list
 * calls pass through checked, which turns a refused request into an exception. The
 * subscribed-forum cache is filled lazily by syncSubscribedForums, which loads the forum list
 * first if needed, and is cleared by a successful signIn or by resetSubscriptions.
 */
package lib.core.forum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ConversationList;
import lib.core.data.model.Forum;
import lib.core.data.model.ForumModule;
import lib.core.data.model.Topic;

/**
 * Holds the forum module, its forums, the signed-in session and the cache of subscribed forums,
 * and makes the module's calls through ForumApi. Calls go over the network: run them off the UI
 * thread.
 */
public class ForumManager {
	public final ForumModule module;
	public final ForumApi api;

	public ForumManager(ForumModule module) {
		this.module = module;
		this.api = new ForumApi(module);
	}

	public ForumModule getModule(long moduleId) {
		// The id is compared against the one held module only; there is no lookup table.
		return module.id == moduleId ? module : null;
	}

	public void loadConfig(long moduleId) throws Exception {
		getModule(moduleId).config = api.callForMap("config");
	}

	public boolean hasSession() {
		// The session lives in the api's token, not on the module, so it is gone when this manager
		// is replaced.
		return api.token != null;
	}

	/**
	 * Signs in with the given credentials and loads the user's info. Without a user name or
	 * password nothing is sent.
	 */
	public ForumApi.ActionResult signIn(String userName, String password) throws Exception {
		// Returns a fresh ActionResult without contacting the server.
		if (userName == null || password == null) {
			return new ForumApi.ActionResult();
		}
		ForumApi.ActionResult result = api.signIn(userName, password);
		if (result.success) {
			// The cached subscriptions belonged to the previous session, so they are dropped
			// before the new user's info is loaded.
			module.subscribedForums = null;
			loadUserInfo(module.id);
		}
		return result;
	}

	public void loadUserInfo(long moduleId) throws Exception {
		getModule(moduleId).userInfo = api.callForMap("userInfo");
	}

	public void loadForums(long moduleId) throws Exception {
		getModule(moduleId).forums = api.getForums();
	}

	/**
	 * The forum with that id among the loaded forums, or null.
	 */
	public Forum getForum(long moduleId, String forumId) {
		List<Forum> forums = getModule(moduleId).forums;
		if (forums != null) {
			for (Forum forum : forums) {
				// Ids are compared as Strings with equals, so "3" matches only "3". The first
				// match wins.
				if (forum.id.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	/**
	 * The topic list's data, or an exception with the server's message when it refuses.
	 */
	public List<Topic> checked(ForumApi.TopicListResult result) throws Exception {
		if (!result.success) {
			// The server's message becomes the exception text; a null message gives an exception
			// without one.
			throw new Exception(result.message);
		}
		return result.data;
	}

	public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		// moduleId is not used here or in the list calls below; every request goes through the one
		// module's api.
		return checked(api.getTopics("forum", forumId, mode, page, pageSize));
	}

	public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		return checked(api.getTopics("subscribed", null, null, page, pageSize));
	}

	public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		return checked(api.getTopics("participated", userName, userId, page, pageSize));
	}

	public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return checked(api.getTopics("unread", null, null, page, pageSize));
	}

	public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
		return checked(api.getTopics("latest", null, null, page, pageSize));
	}

	public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return checked(api.getTopics("search", query, null, page, pageSize));
	}

	public ForumApi.TopicListResult getUserStartedTopics(long moduleId, String userName, String userId) throws Exception {
		// Unlike the calls above, this one is not passed through checked, so the caller must test
		// success itself.
		return api.getTopics("started", userName, userId, 0, 0);
	}

	public ForumApi.TopicListResult getUserRepliedTopics(long moduleId, String userName, String userId) throws Exception {
		return api.getTopics("replied", userName, userId, 0, 0);
	}

	/**
	 * Fills the cache of subscribed forums from the server, unless it is already filled.
	 */
	public void syncSubscribedForums(long moduleId) throws Exception {
		ForumModule m = getModule(moduleId);
		// Filled at most once until signIn or resetSubscriptions sets it back to null.
		if (m.subscribedForums == null) {
			if (m.forums == null) {
				loadForums(moduleId);
			}
			List<Forum> forums = new ArrayList<Forum>();
			// The server's answer is cast to an array of ids. contains uses equals, so an id only
			// matches if it is a String equal to forum.id.
			List<Object> ids = Arrays.asList((Object[]) api.call("subscribedForums"));
			// Walking m.forums rather than the ids keeps the forum list's order. For example, ids
			// ["5","2"] over forums 2,3,5 give [2,5].
			for (Forum forum : m.forums) {
				if (ids.contains(forum.id)) {
					forums.add(forum);
				}
			}
			m.subscribedForums = forums;
		}
	}

	public List<Forum> getSubscribedForums(long moduleId) {
		// Null until syncSubscribedForums has run since the last reset.
		return getModule(moduleId).subscribedForums;
	}

	public void resetSubscriptions(long moduleId) {
		getModule(moduleId).subscribedForums = null;
	}

	public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return api.action("subscribe", topicId, true);
	}

	public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return api.action("subscribe", topicId, false);
	}

	public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String message) throws Exception {
		return api.action("newTopic", forumId, subject, message);
	}

	public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
		return api.getConversations(page, pageSize);
	}

	public ForumApi.ActionResult newConversation(long moduleId, String recipient, String subject, String message) throws Exception {
		return api.action("newConversation", recipient, subject, message);
	}
}
