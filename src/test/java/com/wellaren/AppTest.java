package com.wellaren;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jigneshram.eshikshan.updates.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import forumstub.StubForumServer;
import lib.core.data.model.ForumListItem;
import lib.core.forum.ForumApi;

/**
 * Starts a fresh stub forum server for each test and points the app's module at it. Background
 * tasks run when settle() is called. The screen is tall enough for the rows the tests press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public abstract class AppTest {
	public HttpServer server;
	public ApplicationContext app;
	public PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startServer() throws Exception {
		server = StubForumServer.start(0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.forumManager.module.url = "http://localhost:" + server.getAddress().getPort() + "/";
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs queued background work and what it posts back, until nothing is left.
	 */
	public void settle() {
		for (int i = 0; i < 5; i++) {
			background.runAll();
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * MainActivity started with extras given as key, value pairs.
	 */
	public MainActivity startMain(Object... extras) {
		Intent intent = new Intent(app, MainActivity.class);
		Bundle bundle = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Long) {
				bundle.putLong((String) extras[i], (Long) value);
			} else if (value == null) {
				continue;
			} else if (value instanceof Boolean) {
				bundle.putBoolean((String) extras[i], (Boolean) value);
			} else {
				bundle.putSerializable((String) extras[i], (Serializable) value);
			}
		}
		intent.putExtras(bundle);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * The shown fragment with that tag inside MainActivity's parent fragment, or null.
	 */
	public Fragment child(MainActivity activity, String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentByTag(tag);
		return fragment != null && fragment.isAdded() ? fragment : null;
	}

	public ForumTopicFragment topics(MainActivity activity) {
		return (ForumTopicFragment) child(activity, "ForumTopicFragment");
	}

	/**
	 * The titles (topics) or names (forums) the list shows, in order.
	 */
	public static List<String> titles(ForumTopicFragment fragment) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
			ForumListItem item = fragment.adapter.getItem(i);
			titles.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
		}
		return titles;
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Scrolls the list to its last row and lets the next page load.
	 */
	public void scrollToEnd(ForumTopicFragment fragment) {
		fragment.listView.setSelection(fragment.listView.getCount() - 1);
		settle();
	}

	/**
	 * Posts a topic as bob, through the app's own client.
	 */
	public void postTopic(String forumId, String title) throws Exception {
		ForumApi api = new ForumApi(app.forumManager.module);
		api.signIn("bob", "secret");
		api.action("newTopic", forumId, title, "Text of " + title);
	}

	/**
	 * Stores a seeded user's credentials, as the sign-in screen does.
	 */
	public void signInAs(String userName) {
		app.credentialStore.save(app.forumManager.module, userName, "secret");
	}
}
