/*
 * Tests the conversation box that MainActivity opens for ARG_CONVERSATIONS against the stub
 * server. Sign-in goes straight through the forum manager before the activity starts, or is
 * skipped for the signed-out cases. The cases cover paging (alice has 23 conversations, 20 per
 * page), reloading on refresh, a failed next page, the server's refusal when signed out, the
 * new-conversation form and its result, and opening a conversation.
 */
package com.wellaren.fragment.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jigneshram.eshikshan.updates.R;
import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForumConversationBoxFragmentTest extends AppTest {

	public ForumConversationBoxFragment box(MainActivity activity) {
		// The box sits directly in content_frame, not as a child fragment like the topic list.
		return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public MainActivity startBox(String userName) throws Exception {
		if (userName != null) {
			// Must run before startMain so the first load already has a session.
			app.forumManager.signIn(userName, "secret");
		}
		return startMain("ARG_CONVERSATIONS", true);
	}

	public String title(ForumConversationBoxFragment box, int index) {
		return box.adapter.getItem(index).title;
	}

	@Test
	public void listsTheUsersConversationsOverTwoPagesAgainAfterRefresh() throws Exception {
		MainActivity activity = startBox("alice");
		ForumConversationBoxFragment box = box(activity);
		assertEquals(20, box.adapter.getCount());
		View row = box.adapter.getView(0, null, box.listView);
		assertEquals("alice", text(row, R.id.conversationauthor));
		assertEquals("Notes for lesson 22", text(row, R.id.conversationtitle));
		// The avatar address is built from the module's URL and is read from the image
		// controller's text.
		assertTrue(((SimpleDraweeView) row.findViewById(R.id.usericon)).getController().toString().contains(app.forumManager.module.url + "avatar/1.png"));
		box.listView.setSelection(box.listView.getCount() - 1);
		settle();
		// The second page adds the last 3 rows (20 + 3), and the footer goes away once nothing is
		// left to load.
		assertEquals(23, box.adapter.getCount());
		assertEquals("Welcome to the forum", title(box, 22));
		assertEquals("carol", text(box.adapter.getView(22, null, box.listView), R.id.conversationauthor));
		assertEquals(0, box.listView.getFooterViewsCount());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		settle();
		box.listView.setSelection(box.listView.getCount() - 1);
		settle();
		// Refresh starts again from page 1, so paging to the end gives 23 again rather than 43.
		assertEquals(23, box.adapter.getCount());
	}

	@Test
	public void failedNextPageKeepsTheLoadedConversations() throws Exception {
		ForumConversationBoxFragment box = box(startBox("alice"));
		// With the server down, the next-page request fails.
		server.stop(0);
		box.listView.setSelection(box.listView.getCount() - 1);
		settle();
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		// The rows already loaded stay shown, and the empty view stays hidden.
		assertEquals(View.GONE, box.emptyView.getVisibility());
	}

	@Test
	public void signedOutShowsTheServersMessage() throws Exception {
		ForumConversationBoxFragment box = box(startBox(null));
		assertEquals("Please sign in to see your conversations.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.emptyView.getVisibility());
	}

	@Test
	public void menuRefreshesFromTheFirstPageAndUpGoesBack() throws Exception {
		MainActivity activity = startBox("bob");
		ForumConversationBoxFragment box = box(activity);
		// Sent with bob's session, so it lands in bob's own box.
		app.forumManager.api.action("newConversation", "alice", "About the exam", "When is it?");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		settle();
		assertEquals("About the exam", title(box, 0));
		// Refresh reloads only the first page, with the new conversation at the top.
		assertEquals(20, box.adapter.getCount());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newConversationIsSentAndTheBoxReloadsWithIt() throws Exception {
		MainActivity activity = startBox("alice");
		ForumConversationBoxFragment box = box(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
		// The fields are recipient, subject and message, in that order.
		form.fields[0].setText("zed");
		form.fields[1].setText("Hello");
		form.fields[2].setText("Are you there?");
		form.findViewById(R.id.send).performClick();
		settle();
		// An unknown recipient is refused and the form stays open, so only the recipient needs
		// changing before sending again.
		assertEquals("There is no user zed.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		form.fields[0].setText("carol");
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
		settle();
		assertEquals("Hello", title(box, 0));
	}

	@Test
	public void newConversationSignedOutOpensSignIn() throws Exception {
		MainActivity activity = startBox(null);
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// Signed out, the menu opens sign-in through the application context.
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingAConversationOpensIt() throws Exception {
		MainActivity activity = startBox("alice");
		box(activity).listView.performItemClick(null, 2, 0);
		// The tapped conversation is stored in the session, and its address below is built from
		// its id.
		assertEquals("Notes for lesson 21", app.forumSession.currentConversation.title);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.forumManager.module.url + "conversation/" + app.forumSession.currentConversation.id, view.getDataString());
	}
}
