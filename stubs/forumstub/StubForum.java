/*
 * Keeps a forum's data in memory and answers its calls with maps and lists: three users sharing
 * one password, five fixed forums, and seeded topics with read, reply and subscription state, plus
 * conversations. signIn maps a new random token to the user in sessions. Calls that need a user
 * look their token up there and return success false with a message when it is unknown, so an
 * empty token acts as a guest. Topic and conversation lists come newest first and are then cut by
 * page, where a size of 0 or less returns everything. Ids count up from list sizes, and seeded
 * times are minutes before construction.
 */
package forumstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the forum server (the app's "forum" XML-RPC methods): forums, topics, users,
 * subscriptions, read state and conversations kept in memory, seeded with a few of each. Every
 * call's first argument is the session token from signIn ("" for a guest).
 */
public class StubForum {

	static class User {
		String id, name, password;
		Set<String> subscribedForums = new HashSet<>();
	}

	static class Topic {
		String id, forumId, title, content, author;
		Date time;
		int views, likes;
		boolean sticky, announcement, closed;
		List<String> repliers = new ArrayList<>();
		Set<String> readBy = new HashSet<>(), subscribers = new HashSet<>();
	}

	static class Conversation {
		String id, author, title;
		Date date;
		Set<String> members = new HashSet<>();
	}

	/**
	 * id, parent id ("-1": top level), name, holds only sub-forums.
	 */
	static final String[][] FORUMS = { { "1", "-1", "School news", "" }, { "2", "-1", "Classes", "sub" }, { "3", "2", "Class 10", "" },
			{ "4", "2", "Class 12", "" }, { "5", "-1", "Off topic", "" } };

	final String address;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, User> sessions = new HashMap<>();
	final List<Topic> topics = new ArrayList<>();
	final List<Conversation> conversations = new ArrayList<>();
	final long start = System.currentTimeMillis();

	/**
	 * address: where the server is reached, for avatar links.
	 */
	public StubForum(String address) {
		this.address = address;
		for (String name : new String[] { "alice", "bob", "carol" }) {
			User u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.name = name;
			u.password = "secret";
			users.put(u.id, u);
		}
		users.get("1").subscribedForums.addAll(Arrays.asList("2", "5"));
		for (int week = 1; week <= 25; week++) {
			Topic t = addTopic("1", "School news, week " + week, "What happened at school in week " + week + ".", String.valueOf(week % 3 + 1), 60 * (30 - week));
			if (week < 23) {
				t.readBy.add("1");
			}
		}
		addTopic("1", "Forum rules", "Be kind and stay on topic.", "1", 60 * 200).sticky = true;
		addTopic("1", "How to ask for help", "Give your class and subject.", "2", 60 * 190).sticky = true;
		addTopic("1", "Winter holidays announced", "School closes on Friday.", "3", 60 * 180).announcement = true;
		addTopic("1", "New school year starts", "Classes begin on Monday.", "1", 60 * 170).announcement = true;
		addTopic("3", "Exam timetable for class 10", "Maths comes first.", "1", 50, "2").subscribers.add("1");
		addTopic("3", "Maths homework help", "Stuck on fractions.", "2", 40, "1", "3").subscribers.add("1");
		addTopic("3", "Science fair projects", "Show your project.", "3", 300).closed = true;
		addTopic("4", "Exam results for class 12", "Results are out.", "2", 20, "3");
		addTopic("4", "Physics practical notes", "Notes from the lab.", "1", 900);
		addTopic("5", "Football match on Friday", "Who is coming?", "3", 10, "2", "1", "2").subscribers.add("1");
		addTopic("5", "Favourite books this year", "Share your picks.", "2", 2000);
		for (int i = 1; i <= 22; i++) {
			addConversation(i % 2 == 0 ? "1" : "2", i % 2 == 0 ? "bob" : "alice", "Notes for lesson " + i, 30 * (25 - i));
		}
		addConversation("3", "alice", "Welcome to the forum", 5000);
	}

	Topic addTopic(String forumId, String title, String content, String author, int minutesAgo, String... repliers) {
		Topic t = new Topic();
		t.id = String.valueOf(topics.size() + 1);
		t.forumId = forumId;
		t.title = title;
		t.content = content;
		t.author = author;
		t.time = new Date(start - minutesAgo * 60000L);
		t.views = topics.size() % 4 * 10;
		t.likes = topics.size() % 3;
		t.repliers.addAll(Arrays.asList(repliers));
		topics.add(t);
		return t;
	}

	void addConversation(String author, String to, String title, int minutesAgo) {
		Conversation c = new Conversation();
		c.id = String.valueOf(conversations.size() + 1);
		c.author = author;
		c.title = title;
		c.date = new Date(start - minutesAgo * 60000L);
		c.members.add(author);
		c.members.add(userNamed(to).id);
		conversations.add(c);
	}

	User userNamed(String name) {
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	static Map<String, Object> result(boolean success, String message) {
		Map<String, Object> map = new HashMap<>();
		map.put("success", success);
		map.put("message", message);
		return map;
	}

	static final String SIGN_IN_FIRST = "Please sign in first.";

	static <T> List<T> page(List<T> list, int page, int size) {
		if (size <= 0) {
			return list;
		}
		int from = Math.min(list.size(), page * size);
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	public Map<String, Object> signIn(String token, String name, String password) {
		User u = userNamed(name);
		if (u == null || !u.password.equals(password)) {
			return result(false, "Wrong user name or password.");
		}
		Map<String, Object> map = result(true, "");
		String newToken = UUID.randomUUID().toString();
		sessions.put(newToken, u);
		map.put("token", newToken);
		return map;
	}

	public Map<String, Object> config(String token) {
		Map<String, Object> map = new HashMap<>();
		map.put("guest_search", true);
		map.put("unread", true);
		return map;
	}

	public Map<String, Object> userInfo(String token) {
		Map<String, Object> map = new HashMap<>();
		User me = sessions.get(token);
		if (me != null) {
			map.put("user_id", me.id);
			map.put("username", me.name);
		}
		return map;
	}

	public List<Object> forums(String token) {
		List<Object> list = new ArrayList<>();
		for (String[] f : FORUMS) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", f[0]);
			map.put("parent_id", f[1]);
			map.put("name", f[2]);
			map.put("description", "");
			map.put("sub_only", !f[3].isEmpty());
			map.put("new_post", topics.stream().anyMatch(t -> t.forumId.equals(f[0]) && isNew(t, token)));
			list.add(map);
		}
		return list;
	}

	public List<Object> subscribedForums(String token) {
		User me = sessions.get(token);
		return me == null ? new ArrayList<>() : new ArrayList<>(me.subscribedForums);
	}

	boolean isNew(Topic t, String token) {
		User me = sessions.get(token);
		return me != null && !t.readBy.contains(me.id);
	}

	/**
	 * One page of a topic list, newest first. list: "forum" (a: forum id, b: "TOP" sticky, "ANN"
	 * announcements, "" the others), "subscribed", "unread", "latest", "search" (a: words, each
	 * in the title or text), "participated", "started", "replied" (a: user name, b: user id;
	 * participated defaults to the signed-in user). size 0 gives the whole list.
	 */
	public Map<String, Object> topics(String token, String list, String a, String b, int page, int size) {
		User me = sessions.get(token);
		User user = !b.isEmpty() ? users.get(b) : !a.isEmpty() ? userNamed(a) : list.equals("participated") ? me : null;
		Predicate<Topic> filter;
		switch (list) {
		case "forum":
			filter = t -> t.forumId.equals(a) && (b.equals("TOP") ? t.sticky : b.equals("ANN") ? t.announcement : !t.sticky && !t.announcement);
			break;
		case "subscribed":
		case "unread":
			if (me == null) {
				return result(false, SIGN_IN_FIRST);
			}
			filter = list.equals("unread") ? t -> !t.readBy.contains(me.id) : t -> t.subscribers.contains(me.id);
			break;
		case "search":
			String[] words = a.toLowerCase().split("\\s+");
			filter = t -> Arrays.stream(words).allMatch((t.title + " " + t.content).toLowerCase()::contains);
			break;
		case "participated":
		case "started":
		case "replied":
			if (user == null) {
				return result(false, a.isEmpty() && b.isEmpty() ? SIGN_IN_FIRST : "There is no user " + (a.isEmpty() ? b : a) + ".");
			}
			filter = list.equals("started") ? t -> t.author.equals(user.id)
					: list.equals("replied") ? t -> t.repliers.contains(user.id) : t -> t.author.equals(user.id) || t.repliers.contains(user.id);
			break;
		default:
			filter = t -> true;
		}
		List<Object> found = new ArrayList<>();
		topics.stream().filter(filter).sorted(Comparator.comparing((Topic t) -> t.time).reversed()).forEach(t -> found.add(topicMap(t, me)));
		Map<String, Object> map = result(true, "");
		map.put("topics", page(found, page, size));
		return map;
	}

	Map<String, Object> topicMap(Topic t, User me) {
		Map<String, Object> map = new HashMap<>();
		map.put("forum_id", t.forumId);
		map.put("topic_id", t.id);
		map.put("title", t.title);
		map.put("short_content", t.content);
		map.put("author", users.get(t.author).name);
		map.put("avatar", avatar(t.author));
		map.put("post_time", t.time);
		map.put("reply_count", t.repliers.size());
		map.put("view_count", t.views);
		map.put("like_count", t.likes);
		map.put("sticky", t.sticky);
		map.put("announcement", t.announcement);
		map.put("closed", t.closed);
		map.put("new_post", me != null && !t.readBy.contains(me.id));
		map.put("subscribed", me != null && t.subscribers.contains(me.id));
		map.put("can_subscribe", me != null);
		return map;
	}

	String avatar(String userId) {
		return address + "avatar/" + userId + ".png";
	}

	public Map<String, Object> subscribe(String token, String topicId, boolean on) {
		User me = sessions.get(token);
		if (me == null) {
			return result(false, SIGN_IN_FIRST);
		}
		for (Topic t : topics) {
			if (t.id.equals(topicId)) {
				if (on) {
					t.subscribers.add(me.id);
				} else {
					t.subscribers.remove(me.id);
				}
				return result(true, "");
			}
		}
		return result(false, "There is no such topic.");
	}

	public Map<String, Object> newTopic(String token, String forumId, String subject, String message) {
		User me = sessions.get(token);
		if (me == null) {
			return result(false, SIGN_IN_FIRST);
		}
		if (Arrays.stream(FORUMS).noneMatch(f -> f[0].equals(forumId) && f[3].isEmpty())) {
			return result(false, "Topics cannot be posted in this forum.");
		}
		Topic t = addTopic(forumId, subject, message, me.id, 0);
		t.time = new Date();
		t.readBy.add(me.id);
		return result(true, "");
	}

	public Map<String, Object> conversations(String token, int page, int size) {
		User me = sessions.get(token);
		if (me == null) {
			return result(false, "Please sign in to see your conversations.");
		}
		List<Object> found = new ArrayList<>();
		conversations.stream().filter(c -> c.members.contains(me.id)).sorted(Comparator.comparing((Conversation c) -> c.date).reversed()).forEach(c -> {
			Map<String, Object> participants = new HashMap<>();
			for (String id : c.members) {
				Map<String, Object> p = new HashMap<>();
				p.put("username", users.get(id).name.getBytes(StandardCharsets.UTF_8));
				p.put("icon_url", avatar(id));
				participants.put(id, p);
			}
			Map<String, Object> map = new HashMap<>();
			map.put("id", c.id);
			map.put("author", c.author);
			map.put("title", c.title);
			map.put("date", c.date);
			map.put("participants", participants);
			found.add(map);
		});
		Map<String, Object> map = result(true, "");
		map.put("conversations", page(found, page, size));
		return map;
	}

	public Map<String, Object> newConversation(String token, String recipient, String subject, String message) {
		User me = sessions.get(token);
		if (me == null) {
			return result(false, SIGN_IN_FIRST);
		}
		if (userNamed(recipient) == null) {
			return result(false, "There is no user " + recipient + ".");
		}
		addConversation(me.id, recipient, subject, 0);
		conversations.get(conversations.size() - 1).date = new Date();
		return result(true, "");
	}
}
