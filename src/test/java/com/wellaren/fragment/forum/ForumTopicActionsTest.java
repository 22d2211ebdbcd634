/*
 * Drives the topic list's long-press context menu and swipe gestures under Robolectric, and checks
 * the results both on screen and on the forum server. longPress opens the menu for one adapter row
 * and reads its items from the dialog Robolectric records. choose then clicks the item with a
 * given id in that same dialog and settles. subscribedOnServer reads the signed-in user's
 * subscriptions through forumManager, so a toggle is checked apart from the UI. drag feeds a
 * three-event swipe to a view, and each test starts MainActivity on a forum through AppTest
 * helpers, signing in first where the server needs a user.
 */
package com.wellaren.fragment.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lib.core.data.model.Topic;

public class ForumTopicActionsTest extends AppTest {

	/**
	 * Long-presses the row at that adapter index and returns the context menu's items.
	 */
	public List<MenuItem> longPress(ForumTopicFragment fragment, int index) {
		ListView list = fragment.listView;
		// The child index is relative to the first visible row and counts header views. With one
		// header and the list at the top, adapter index 2 is child 3. A row scrolled off screen
		// has no child.
		list.showContextMenuForChild(list.getChildAt(index + fragment.headerCount - list.getFirstVisiblePosition()));
		// Robolectric shows the context menu as an AlertDialog, so the latest dialog is taken to
		// be this menu, and its list positions follow the menu item order.
		ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) {
			items.add((MenuItem) menu.getItemAtPosition(i));
		}
		return items;
	}

	public void choose(ForumTopicFragment fragment, int index, int itemId) {
		List<MenuItem> items = longPress(fragment, index);
		for (int i = 0; i < items.size(); i++) {
			// Clicks by list position i, which lines up with items because both come from the same
			// dialog list. An id not on the menu clicks nothing, and settle still runs.
			if (items.get(i).getItemId() == itemId) {
				((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, i, 0);
			}
		}
		settle();
	}

	public List<String> subscribedOnServer() throws Exception {
		List<String> titles = new ArrayList<>();
		// Only page 0 with 20 entries is read, so a subscription beyond the first 20 would not be
		// counted.
		for (Topic topic : app.forumManager.getSubscribedTopics(app.forumManager.module.id, 0, 20)) {
			titles.add(topic.title);
		}
		return titles;
	}

	@Test
	public void longPressSubscribesAndUnsubscribesThePressedTopic() throws Exception {
		signInAs("alice");
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "3"));
		// Child 3 is the row that choose(fragment, 2, ...) presses below, given longPress's header
		// offset. The icon is looked up once, so it must change in place.
		View icon = fragment.listView.getChildAt(3).findViewById(R.id.subscribe_icon);
		assertEquals(View.GONE, icon.getVisibility());
		choose(fragment, 2, R.id.menu_toggle_subscribe);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// The server check confirms the toggle reached the forum and did not only change the row's
		// icon.
		assertTrue(subscribedOnServer().contains("Science fair projects"));
		choose(fragment, 2, R.id.menu_toggle_subscribe);
		assertEquals(View.GONE, icon.getVisibility());
		assertFalse(subscribedOnServer().contains("Science fair projects"));
		// Maths homework help stays subscribed, so toggling one row must not touch another topic's
		// subscription.
		assertTrue(subscribedOnServer().contains("Maths homework help"));
	}

	@Test
	public void subscribeIsOfferedOnlyWhenSignedIn() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "3"));
		List<MenuItem> items = longPress(fragment, 0);
		// Signed out, the menu holds only the share item, so subscribe is left off the menu
		// entirely.
		assertEquals(1, items.size());
		assertEquals(R.id.menu_share, items.get(0).getItemId());
	}

	@Test
	public void failedSubscribeShowsToast() {
		signInAs("alice");
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "3"));
		// The server is stopped after the list has loaded, so only the subscribe request fails.
		server.stop(0);
		choose(fragment, 2, R.id.menu_toggle_subscribe);
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersTheTitleAndTheTopicLink() {
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		choose(topics(activity), 1, R.id.menu_share);
		// The share goes through a chooser whose EXTRA_INTENT carries the subject and text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Exam timetable for class 10", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Adapter index 1 of forum 3 is Exam timetable for class 10, whose topic id is 30. The
		// text is its title, a blank line, then the module url followed by forum/3/topic/30.
		assertEquals("Exam timetable for class 10\n\n" + app.forumManager.module.url + "forum/3/topic/30", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	public void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// The three events share down time t, span 100 ms at x 100, and include a move halfway, so
		// the list sees a drag before the finger lifts.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
		settle();
	}

	@Test
	public void scrollingUpHidesFabAndToolbarAndScrollingDownShowsThem() {
		MainActivity activity = startMain("ARG_FORUM_ID", "1");
		ForumTopicFragment fragment = topics(activity);
		assertFalse(fragment.fab.isHidden());
		// A finger moving from y 600 to 200 pushes the content up. Both the fab and the toolbar
		// must hide, and the activity and chromeController must agree.
		drag(fragment.listView, 600, 200);
		assertTrue(fragment.fab.isHidden());
		assertFalse(activity.isToolbarShown());
		assertFalse(app.chromeController.toolbarShown);
		drag(fragment.listView, 200, 600);
		assertFalse(fragment.fab.isHidden());
		assertTrue(activity.isToolbarShown());
		assertTrue(app.chromeController.toolbarShown);
	}
}
