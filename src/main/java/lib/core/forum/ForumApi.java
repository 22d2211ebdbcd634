/*
 * Talks to a forum server over XML-RPC. Every request goes through call, which sends "forum." plus
 * the method name, with the session token as the first argument. Each reply is a map whose
 * "success" and "message" fill a Result; the typed calls copy the payload into model objects only
 * when success is true. The token belongs to this instance, and an empty string is sent until
 * signIn succeeds.
 */
package lib.core.forum;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import lib.core.data.model.Forum;
import lib.core.data.model.ForumModule;
import lib.core.data.model.Topic;

/**
 * XML-RPC client of a forum server, at the module's address + "rpc". The session token that
 * signIn receives is sent with every later call.
 */
public class ForumApi {

	/**
	 * success and message come from fill; data stays null unless a typed call sets it after a
	 * success.
	 */
	public static class Result<T> {
		public boolean success;
		public String message;
		public T data;
	}

	/**
	 * Only success and message are filled; data stays null.
	 */
	public static class ActionResult extends Result<Object> {
	}

	public static class TopicListResult extends Result<List<Topic>> {
	}

	public final ForumModule module;
	/**
	 * Null until signIn succeeds; call sends "" in its place.
	 */
	public String token;

	public ForumApi(ForumModule module) {
		this.module = module;
	}

	public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
		// title is not used. The url must end in "/": url + "forum/7/topic/42", or
		// "/announcement/" in place of "/topic/".
		return module.url + "forum/" + forumId + (announcement ? "/announcement/" : "/topic/") + topicId;
	}

	public static String buildConversationUrl(ForumModule module, String conversationId) {
		return module.url + "conversation/" + conversationId;
	}

	public Object call(String method, Object... params) throws Exception {
		// A new client is built for each call, so a change to module.url takes effect on the next
		// call.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(module.url + "rpc"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// The token goes first, then the caller's params in order: action("x", 1, 2) sends [token,
		// 1, 2].
		Object[] args = new Object[params.length + 1];
		args[0] = token == null ? "" : token;
		System.arraycopy(params, 0, args, 1, params.length);
		// Method names get a "forum." prefix, e.g. "signIn" is sent as forum.signIn.
		return client.execute("forum." + method, args);
	}

	public Map<String, Object> callForMap(String method, Object... params) throws Exception {
		// Unchecked cast: the reply must be an XML-RPC struct, which the client returns as a Map.
		return (Map<String, Object>) call(method, params);
	}

	public static <R extends Result<?>> R fill(R result, Map<String, Object> map) {
		// Anything other than Boolean true, including a missing key, counts as failure.
		result.success = Boolean.TRUE.equals(map.get("success"));
		// An absent message gives null.
		result.message = (String) map.get("message");
		return result;
	}

	public ActionResult signIn(String userName, String password) throws Exception {
		Map<String, Object> map = callForMap("signIn", userName, password);
		ActionResult result = fill(new ActionResult(), map);
		// The token is replaced only on success, so a failed attempt keeps any earlier session.
		if (result.success) {
			token = (String) map.get("token");
		}
		return result;
	}

	public ActionResult action(String method, Object... params) throws Exception {
		return fill(new ActionResult(), callForMap(method, params));
	}

	public List<Forum> getForums() throws Exception {
		List<Forum> forums = new ArrayList<Forum>();
		// The reply is an array of structs, one per forum, with no paging.
		for (Object o : (Object[]) call("forums")) {
			Map<String, Object> map = (Map<String, Object>) o;
			Forum forum = new Forum();
			forum.id = (String) map.get("id");
			// Top-level forums carry "-1" here, and the browse lists rely on that.
			forum.parentId = (String) map.get("parent_id");
			forum.name = (String) map.get("name");
			forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
			forum.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
			forums.add(forum);
		}
		return forums;
	}

	/**
	 * One page of a topic list. list names it ("forum", "subscribed", "participated", "unread",
	 * "latest", "started", "replied", "search"); a and b are its arguments, such as forum id and
	 * mode, or user name and user id.
	 */
	public TopicListResult getTopics(String list, String a, String b, int page, int pageSize) throws Exception {
		// Null arguments are sent as empty strings, since plain XML-RPC has no null value.
		Map<String, Object> map = callForMap("topics", list, a == null ? "" : a, b == null ? "" : b, page, pageSize);
		TopicListResult result = fill(new TopicListResult(), map);
		if (result.success) {
			result.data = new ArrayList<Topic>();
			// Topics are read only on success; otherwise data stays null and the caller gets
			// message.
			for (Object o : (Object[]) map.get("topics")) {
				Map<String, Object> t = (Map<String, Object>) o;
				Topic topic = new Topic();
				topic.forumId = (String) t.get("forum_id");
				topic.topicId = (String) t.get("topic_id");
				topic.title = (String) t.get("title");
				topic.shortContent = (String) t.get("short_content");
				topic.authorName = (String) t.get("author");
				topic.avatarUrl = (String) t.get("avatar");
				topic.postTime = (Date) t.get("post_time");
				topic.lastReplyTime = (Date) t.get("last_reply_time");
				// The counts are cast to Integer and unboxed, so each reply must carry them as
				// integers.
				topic.replyCount = (Integer) t.get("reply_count");
				topic.viewCount = (Integer) t.get("view_count");
				topic.likeCount = (Integer) t.get("like_count");
				topic.sticky = Boolean.TRUE.equals(t.get("sticky"));
				topic.announcement = Boolean.TRUE.equals(t.get("announcement"));
				topic.closed = Boolean.TRUE.equals(t.get("closed"));
				topic.hasNewPost = Boolean.TRUE.equals(t.get("new_post"));
				topic.subscribed = Boolean.TRUE.equals(t.get("subscribed"));
				topic.canSubscribe = Boolean.TRUE.equals(t.get("can_subscribe"));
				result.data.add(topic);
			}
		}
		return result;
	}

	public Result<ConversationList> getConversations(int page, int pageSize) throws Exception {
		Map<String, Object> map = callForMap("conversations", page, pageSize);
		// data is filled in only on success.
		Result<ConversationList> result = fill(new Result<ConversationList>(), map);
		if (result.success) {
			result.data = new ConversationList();
			for (Object o : (Object[]) map.get("conversations")) {
				Map<String, Object> c = (Map<String, Object>) o;
				Conversation conversation = new Conversation();
				conversation.id = (String) c.get("id");
				conversation.author = (String) c.get("author");
				conversation.title = (String) c.get("title");
				conversation.date = (Date) c.get("date");
				// participants is kept as the server's map, keyed by user id.
				conversation.participants = (Map<String, Object>) c.get("participants");
				result.data.conversations.add(conversation);
			}
		}
		return result;
	}
}
