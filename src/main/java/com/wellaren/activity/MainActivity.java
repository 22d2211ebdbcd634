/*
 * Hosts the forum screens. On first creation it copies the launch extras, adds the module id from
 * the settings if it is missing, and adds either the conversation box or ForumRootFragment;
 * ForumRootFragment then picks a topic list or the forum browser. A picked topic or conversation
 * comes back through the listener callbacks and opens its web address in another activity.
 * hideToolbar and showToolbar update toolbarShown and then animate the app bar.
 */
package com.wellaren.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import lib.core.constants.Constants;
import lib.core.data.model.ForumListItem;
import lib.core.forum.ForumApi;
import lib.core.helper.ColorHelper;

/**
 * The start. Its extras choose the screen: ARG_CONVERSATIONS (true) the conversation box;
 * ARG_DISPLAY_MODE and/or ARG_FORUM_ID (with ARG_USER_NAME, ARG_USER_ID) a topic list; none the
 * module's top-level forums. ARG_MODULE_ID defaults to the module of the settings.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
	public ApplicationContext appContext;
	public View appBar;
	/**
	 * Set before the animation starts, so it already holds the requested state while the bar is
	 * still sliding.
	 */
	public boolean toolbarShown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (ApplicationContext) getApplicationContext();
		appBar = findViewById(R.id.app_bar);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The theme gives the color as a string; Color.parseColor throws IllegalArgumentException
		// on a string it cannot read.
		String barColor = appContext.themeManager.getTheme().ActionBarBgColor;
		toolbar.setBackgroundColor(Color.parseColor(barColor));
		toolbar.setTitleTextColor(ColorHelper.getContrastColor(barColor));
		setSupportActionBar(toolbar);
		findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));

		// Only on first creation: after recreation the fragment manager restores the fragment and
		// its arguments, and adding it again would put a second copy on top.
		if (savedInstanceState == null) {
			// The copy keeps the default module id out of the launching intent's extras; with no
			// extras the bundle is empty, which leads to the top-level forums.
			Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
			if (!args.containsKey("ARG_MODULE_ID")) {
				args.putLong("ARG_MODULE_ID", appContext.forumManager.module.id);
			}
			// getBoolean gives false for an absent key, so only an explicit true opens the
			// conversation box.
			Fragment fragment = args.getBoolean("ARG_CONVERSATIONS") ? new ForumConversationBoxFragment() : new ForumRootFragment();
			fragment.setArguments(args);
			// As primary navigation fragment, its child back stack is popped first on back, so
			// back steps from a sub-forum to its parent list before the activity closes.
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).setPrimaryNavigationFragment(fragment).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up acts like back, so it also pops a forum browse step before leaving.
		onBackPressed();
		return true;
	}

	public boolean isToolbarShown() {
		return toolbarShown;
	}

	public void hideToolbar(Animator.AnimatorListener listener) {
		toolbarShown = false;
		// Moves the bar up by its own height so it slides fully out of view.
		appBar.animate().translationY(-appBar.getHeight()).setListener(listener);
	}

	public void showToolbar(Animator.AnimatorListener listener) {
		toolbarShown = true;
		appBar.animate().translationY(0).setListener(listener);
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		viewTopic(this, moduleId, forumId, topicId);
	}

	/**
	 * Opens the topic the list stored in the forum session, at its address.
	 */
	public static void viewTopic(Activity activity, Long moduleId, String forumId, String topicId) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		// Title and announcement come from the row stored in the forum session, not from the
		// arguments, so the list must store the picked row there before it calls back.
		ForumListItem item = appContext.forumSession.selectedItem;
		// The address uses only the module url, forum id, kind and topic id, e.g. url +
		// "forum/7/topic/42".
		String url = ForumApi.buildTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.announcement);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationSlug) {
		// The address uses the session's current conversation, not conversationSlug, so the box
		// must set currentConversation before it calls back.
		String url = ForumApi.buildConversationUrl(appContext.forumManager.getModule(moduleId), appContext.forumSession.currentConversation.id);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Holds the topic lists (forum_topic_root_frame) and, above them, the forum lists
	 * (forum_browse_root_frame). Its arguments are MainActivity's.
	 */
	public static class ForumRootFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.forum_root, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Children are added only on first creation; after that the child fragment manager
			// restores them.
			if (savedInstanceState == null) {
				// A copy, so the default display mode does not change this fragment's own
				// arguments.
				Bundle args = new Bundle(getArguments());
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				// A forum id or a display mode means a topic list; a forum id given alone defaults
				// to Browse mode.
				if (args.containsKey("ARG_FORUM_ID") || args.containsKey("ARG_DISPLAY_MODE")) {
					if (!args.containsKey("ARG_DISPLAY_MODE")) {
						args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
					}
					Fragment topics = new ForumTopicFragment();
					topics.setArguments(args);
					ft.add(R.id.forum_topic_root_frame, topics, "ForumTopicFragment");
				} else {
					// With no topic arguments it browses from the top: "-1" is the parent id of
					// top-level forums.
					ft.add(R.id.forum_browse_root_frame, ForumBrowseFragment.newInstance(args.getLong("ARG_MODULE_ID"), "-1"), "ForumBrowseFragment");
				}
				ft.commit();
			}
		}
	}
}
