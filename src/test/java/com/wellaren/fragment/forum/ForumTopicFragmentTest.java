/*
 * Checks how a forum's topic list loads, pages, refreshes, fails and is themed under Robolectric,
 * against the server AppTest provides. Each test starts MainActivity on a forum id and takes its
 * ForumTopicFragment through topics(). It then reads the outcome from the adapter, list, empty
 * view, footer, and Robolectric's toast and menu shadows. Paging is driven by scrollToEnd and
 * refresh by onRefresh or the refresh menu item, each followed by settle so queued work finishes
 * before asserting. iconColor renders a drawable to a bitmap so menu icon tints can be compared as
 * pixel values.
 */
package com.wellaren.fragment.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumTopicFragmentTest extends AppTest {

	@Test
	public void browseListsAnnouncementsThenStickyThenNewestTopics() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "1"));
		// Announcements come first, then sticky topics, then the newest ordinary ones. The count
		// of 24 is those 2 plus 2 plus a first page of 20.
		assertEquals(Arrays.asList("Winter holidays announced", "New school year starts", "Forum rules", "How to ask for help", "School news, week 25"), titles(fragment).subList(0, 5));
		assertEquals(24, fragment.adapter.getCount());
		// getView is called directly for position 1, so the row's bindings are checked without
		// depending on what is laid out on screen.
		View row = fragment.adapter.getView(1, null, fragment.listView);
		assertEquals("New school year starts", text(row, R.id.topictitle));
		assertEquals("alice", text(row, R.id.topicauthor));
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
		assertEquals(View.VISIBLE, fragment.listView.getVisibility());
	}

	@Test
	public void forumWithoutTopicsShowsEmptyView() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "2"));
		// Forum 2 yields no topics, so the empty view takes the list's place instead of an empty
		// list being shown.
		assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
		assertEquals(View.GONE, fragment.listView.getVisibility());
	}

	@Test
	public void serverFailureShowsToast() {
		// Stopping the server before start makes the first load fail. The toast appears and the
		// empty view is left showing.
		server.stop(0);
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "1"));
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
	}

	@Test
	public void scrollingToFooterLoadsNextPageShortPageEndsPagingAndRefreshReopensIt() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "1"));
		// One footer, the loading row, is present while more pages may follow.
		assertEquals(1, fragment.listView.getFooterViewsCount());
		scrollToEnd(fragment);
		// Forum 1's 25 ordinary topics leave 5 for the second page, so the count goes from 24 to
		// 29 and the oldest, week 1, ends last. A page shorter than 20 removes the footer and
		// clears canLoadMore.
		assertEquals(29, fragment.adapter.getCount());
		assertEquals("School news, week 1", titles(fragment).get(28));
		assertEquals(0, fragment.listView.getFooterViewsCount());
		assertTrue(!fragment.canLoadMore);
		// If refresh did not reopen paging, scrolling would leave the list at 24. Reaching 29
		// again shows page one was reloaded and page two fetched once more, not appended twice.
		fragment.onRefresh();
		settle();
		scrollToEnd(fragment);
		assertEquals(29, fragment.adapter.getCount());
	}

	@Test
	public void failedNextPageKeepsTheLoadedTopics() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "1"));
		// The next-page request fails while the first page is showing, and the loaded rows must
		// stay visible instead of the empty view.
		server.stop(0);
		scrollToEnd(fragment);
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, fragment.listView.getVisibility());
		assertEquals(View.GONE, fragment.emptyView.getVisibility());
	}

	@Test
	public void tappingTheLoadingFooterIsNoItemClick() {
		ForumTopicFragment fragment = topics(startMain("ARG_FORUM_ID", "1"));
		// Selecting the last list position, the footer, brings it into view, which also loads the
		// next page. That is why the count reads 29 afterwards.
		fragment.listView.setSelection(fragment.listView.getCount() - 1);
		shadowOf(getMainLooper()).idle();
		// The tap lands 5 pixels below the footer's top edge, so it falls on the footer and not on
		// the last topic row.
		float y = fragment.footerView.getTop() + 5;
		long t = SystemClock.uptimeMillis();
		fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, y, 0));
		settle();
		// No item was selected, so a tap on the footer must not count as a topic click.
		assertEquals(null, app.forumSession.selectedItem);
		assertEquals(29, fragment.adapter.getCount());
	}

	@Test
	public void refreshFromMenuAndPullReloadsFromFirstPage() throws Exception {
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		ForumTopicFragment fragment = topics(activity);
		// The topic is posted directly, outside the fragment, so it only appears once a refresh
		// reloads page one.
		postTopic("3", "Fresh topic");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		settle();
		// The fresh topic is newest and leads, ahead of forum 3's three topics in newest-first
		// order.
		assertEquals(Arrays.asList("Fresh topic", "Maths homework help", "Exam timetable for class 10", "Science fair projects"), titles(fragment));
		postTopic("3", "Second fresh topic");
		fragment.onRefresh();
		settle();
		// Five rows, not a doubled list, shows the pull refresh replaced the contents starting
		// from the first page.
		assertEquals(5, fragment.adapter.getCount());
		assertEquals("Second fresh topic", titles(fragment).get(0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void themeColoursListRowsFabAndMenuIcons() {
		app.themeManager.darkTheme = true;
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		ForumTopicFragment fragment = topics(activity);
		assertEquals(app.getColor(R.color.main_background_dark), ((ColorDrawable) fragment.swipeRefresh.getBackground()).getColor());
		TextView title = fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.topictitle);
		assertEquals(app.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
		assertEquals(Color.parseColor("#FF4081"), fragment.fab.getColorNormal());
		// Only requires the pressed colour to differ from the normal one, not any particular
		// value.
		assertTrue(fragment.fab.getColorPressed() != fragment.fab.getColorNormal());
		assertEquals(Color.WHITE, iconColor(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()));

		app.themeManager.theme.ActionBarBgColor = "#FAFAFA";
		// The menu is invalidated and settled so the icon is tinted again for the new light
		// action-bar colour. A grey600 tint is then expected instead of white.
		activity.invalidateOptionsMenu();
		settle();
		assertEquals(app.getColor(R.color.grey600), iconColor(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()));
	}

	/**
	 * Draws the icon at 24 by 24 and returns the ARGB value of the pixel at x 0, y 12. The check
	 * therefore relies on the icon painting that left-edge pixel, and a transparent pixel gives 0.
	 */
	public static int iconColor(Drawable icon) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, 24, 24);
		icon.draw(new Canvas(bitmap));
		return bitmap.getPixel(0, 12);
	}
}
