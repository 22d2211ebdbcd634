/*
 * Drives the forum activities end to end against the stub server: sign-in from the FAB, form
 * checks, posting a topic and reloading the list, menu and app-bar search, and opening a topic's
 * address. fill starts a form activity, types values into its fields in order, presses send and
 * settles. nextFromApp takes activities that were started through the application context, which
 * must carry FLAG_ACTIVITY_NEW_TASK.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.AppTest;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumActivitiesTest extends AppTest {

	/**
	 * Starts the form the intent names, fills its fields and presses its button.
	 */
	public <T extends ForumFormActivity> T fill(Class<T> form, Intent intent, String... values) {
		// setup runs create, start and resume, so fields exists before it is filled.
		T activity = Robolectric.buildActivity(form, intent).setup().get();
		// Values map to fields by index; fewer values leave the rest blank, and more than there
		// are fields throws.
		for (int i = 0; i < values.length; i++) {
			activity.fields[i].setText(values[i]);
		}
		activity.findViewById(R.id.send).performClick();
		// Runs the queued send request and delivers its result back to the form.
		settle();
		return activity;
	}

	public Intent nextFromApp(Class<? extends Activity> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Checks the component by class name, so any activity started through the application
		// context is matched.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return intent;
	}

	@Test
	public void signInFromTheFabStoresTheCredentials() {
		// With no credentials stored, the FAB opens sign-in instead of the new-topic form.
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		topics(activity).fab.performClick();
		// alice with password "secret" is a seeded account on the stub.
		ForumSignInActivity signIn = fill(ForumSignInActivity.class, nextFromApp(ForumSignInActivity.class), "alice", "secret");
		assertTrue(signIn.isFinishing());
		// A successful sign-in both stores the credentials and leaves the module signed in.
		assertEquals("alice", app.credentialStore.getUserName(app.forumManager.module));
		assertTrue(app.forumManager.module.isLoggedIn());
	}

	@Test
	public void signInRefusesWrongPasswordAndEmptyField() {
		Intent intent = new Intent(app, ForumSignInActivity.class);
		ForumSignInActivity signIn = fill(ForumSignInActivity.class, intent, "alice", "wrong");
		assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());
		// The same intent starts a fresh form. A password of a single space is expected to be
		// refused as empty before any request is sent.
		signIn = fill(ForumSignInActivity.class, intent, "alice", " ");
		assertEquals("Please fill in Password", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());
		// Neither refused attempt leaves a session behind.
		assertFalse(app.forumManager.module.isLoggedIn());
	}

	@Test
	public void newTopicIsPostedAndTheListReloadsWithIt() {
		// Stored credentials make the FAB open the new-topic form instead of sign-in.
		signInAs("alice");
		MainActivity activity = startMain("ARG_FORUM_ID", "1");
		ForumTopicFragment fragment = topics(activity);
		fragment.fab.performClick();
		// Started for a result, so the reply can be fed back below.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("1", intent.getStringExtra("ARG_FORUM_ID"));
		ForumNewTopicActivity form = fill(ForumNewTopicActivity.class, intent, "Lost and found", "A blue bag.");
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		// Robolectric does not deliver the result by itself; the list reloads only once it
		// receives RESULT_FIRST_USER.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
		settle();
		// Only rows 2 to 5 are compared; the new topic appears among them at index 4.
		assertEquals(Arrays.asList("Forum rules", "How to ask for help", "Lost and found", "School news, week 25"), titles(fragment).subList(2, 6));
	}

	@Test
	public void newTopicWithEmptyMessageStays() {
		signInAs("alice");
		// Started directly, without MainActivity, since only the form's check is tested.
		ForumNewTopicActivity form = fill(ForumNewTopicActivity.class, new Intent(app, ForumNewTopicActivity.class), "Subject only", "");
		assertEquals("Please fill in Message", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	public ForumTopicFragment search(MainActivity activity, String query) {
		SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		// Passing true submits the query, which starts the search activity.
		searchView.setQuery(query, true);
		Intent intent = nextFromApp(ForumSearchActivity.class);
		assertEquals(query, intent.getStringExtra("ARG_SEARCH_QUERY"));
		ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		settle();
		// The search activity's first fragment is its result list.
		return (ForumTopicFragment) search.getSupportFragmentManager().getFragments().get(0);
	}

	@Test
	public void searchFromTheMenuListsMatchingTopics() {
		MainActivity activity = startMain();
		ForumBrowseFragment forums = (ForumBrowseFragment) child(activity, "ForumBrowseFragment");
		// Position 0 opens the first top-level forum; the search item is checked to be visible
		// after that.
		forums.listView.performItemClick(null, 0, 0);
		settle();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
		assertEquals(Arrays.asList("Exam results for class 12", "Exam timetable for class 10"), titles(search(activity, "exam")));
		ForumTopicFragment results = search(activity, "friday");
		assertEquals(Arrays.asList("Football match on Friday", "Winter holidays announced"), titles(results));
		// Tapping opens the announcement's address under forum 1, a different path from the topic
		// address tested below.
		results.listView.performItemClick(null, 2, 0);
		assertEquals(app.forumManager.module.url + "forum/1/announcement/28", shadowOf(results.getActivity()).getNextStartedActivity().getDataString());
	}

	@Test
	public void appBarSearchButtonOpensTheSearchInSearchModeTwo() {
		// Both settings are made before the activity starts.
		app.uiSettings.searchMode = 2;
		app.forumManager.module.config = java.util.Collections.singletonMap("guest_search", (Object) true);
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		View button = activity.findViewById(R.id.app_bar_search);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The app-bar button expands the menu's search view rather than starting a search.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isActionViewExpanded());
	}

	@Test
	public void tappingATopicOpensItsAddress() {
		MainActivity activity = startMain("ARG_FORUM_ID", "3");
		topics(activity).listView.performItemClick(null, 2, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.forumManager.module.url + "forum/3/topic/30", view.getDataString());
		// The tap also records the chosen row in the shared forum session.
		assertEquals("Exam timetable for class 10", app.forumSession.selectedItem.title);
	}
}
