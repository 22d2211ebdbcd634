/*
 * Exercises the topic list in display modes other than a single forum: subscribed, participated,
 * unread, timeline, started-by and replied-by. Each test starts MainActivity with a display mode
 * and, where the mode takes one, a user name. startMode bundles those two extras, and tests that
 * need a session call signInAs first. Expected titles follow newest-first order, and paging checks
 * use scrollToEnd as the forum list tests do.
 */
package com.wellaren.fragment.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.constants.Constants.DisplayMode;

public class ForumTopicModesTest extends AppTest {

	public ForumTopicFragment startMode(DisplayMode mode, String userName) {
		// userName is null for the modes that take no user.
		return topics(startMain("ARG_DISPLAY_MODE", mode, "ARG_USER_NAME", userName));
	}

	@Test
	public void subscribedListsForumsAboveTopicsAndRefreshRefillsTheCache() {
		signInAs("alice");
		MainActivity activity = startMain("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
		ForumTopicFragment fragment = topics(activity);
		// The two subscribed forums come before the three subscribed topics.
		List<String> expected = Arrays.asList("Classes", "Off topic", "Football match on Friday", "Maths homework help", "Exam timetable for class 10");
		assertEquals(expected, titles(fragment));
		// The cached forum ids are emptied before refreshing, yet both forums still show
		// afterwards. This shows onRefresh fetches them from the server again.
		app.forumManager.module.subscribedForums = new ArrayList<>();
		fragment.onRefresh();
		settle();
		assertEquals(expected, titles(fragment));
	}

	@Test
	public void subscribedForumRowOpensSubForumsOrTopicsAndBackReturns() {
		signInAs("alice");
		MainActivity activity = startMain("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
		ForumTopicFragment subscribed = topics(activity);
		// Position 1 is the first forum row, Classes, which holds only sub-forums and so opens a
		// browse fragment listing them.
		subscribed.listView.performItemClick(null, 1, 0);
		settle();
		assertEquals(Arrays.asList("Class 10", "Class 12"), ForumBrowseFragmentTest.names((ForumBrowseFragment) child(activity, "ForumBrowseFragment")));
		activity.onBackPressed();
		settle();
		assertEquals(null, child(activity, "ForumBrowseFragment"));
		// Position 2 is Off topic, which holds topics and so opens another topic list.
		topics(activity).listView.performItemClick(null, 2, 0);
		settle();
		assertEquals(Arrays.asList("Football match on Friday", "Favourite books this year"), titles(topics(activity)));
		activity.onBackPressed();
		settle();
		// Back must return to the same fragment instance, still holding its 5 rows plus one extra
		// list view, for 6.
		assertEquals(subscribed, topics(activity));
		assertEquals(6, subscribed.listView.getCount());
	}

	@Test
	public void participatedListsTopicsTheUserStartedOrRepliedTo() {
		List<String> titles = titles(startMode(DisplayMode.Participated, "alice"));
		assertEquals(Arrays.asList("Football match on Friday", "Maths homework help", "Exam timetable for class 10"), titles.subList(0, 3));
		// The 14 counts topics alice started and topics she replied to, each only once.
		assertEquals(14, titles.size());
	}

	@Test
	public void unreadListsTopicsWithNewPostsForTheSignedInUser() {
		signInAs("alice");
		List<String> titles = titles(startMode(DisplayMode.Unread, null));
		assertEquals(Arrays.asList("Football match on Friday", "Exam results for class 12", "Maths homework help"), titles.subList(0, 3));
		// Week 22 is absent and week 23 present, so the list is filtered by read state, not by
		// date.
		assertFalse(titles.contains("School news, week 22"));
		assertTrue(titles.contains("School news, week 23"));
	}

	@Test
	public void timelineListsLatestTopicsOverTwoPages() {
		ForumTopicFragment fragment = startMode(DisplayMode.Timeline, null);
		// Timeline pages by 20, and the second page brings the remaining 16 for 36.
		assertEquals(20, fragment.adapter.getCount());
		assertEquals("Football match on Friday", titles(fragment).get(0));
		scrollToEnd(fragment);
		assertEquals(36, fragment.adapter.getCount());
	}

	@Test
	public void startedByListsTheUsersTopicsInOneCall() {
		ForumTopicFragment fragment = startMode(DisplayMode.StartedBy, "carol");
		// Started-by loads every topic in one request, so 11 rows arrive with no footer and paging
		// closed.
		assertEquals(11, fragment.adapter.getCount());
		assertEquals("Football match on Friday", titles(fragment).get(0));
		assertFalse(fragment.canLoadMore);
		assertEquals(0, fragment.listView.getFooterViewsCount());
	}

	@Test
	public void repliedByListsTopicsTheUserRepliedTo() {
		assertEquals(Arrays.asList("Football match on Friday", "Maths homework help"), titles(startMode(DisplayMode.RepliedBy, "alice")));
	}

	@Test
	public void unknownUserShowsTheServersMessage() {
		ForumTopicFragment fragment = startMode(DisplayMode.StartedBy, "zed");
		// The server's own message is shown as the toast.
		assertEquals("There is no user zed.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
	}

	@Test
	public void signedOutUnreadShowsTheErrorToast() {
		startMode(DisplayMode.Unread, null);
		// Without a session the unread list fails, and the toast shows the app's standard message
		// rather than a server text.
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}
}
