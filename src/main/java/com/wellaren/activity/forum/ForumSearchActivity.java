/*
 * Shows search results. The launch extras go to a ForumTopicFragment in the activity's content
 * view, with the display mode forced to Search, and a picked topic opens through
 * MainActivity.viewTopic.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;

import lib.core.constants.Constants;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in the module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		// getSupportActionBar returns null when the theme has no action bar, so this screen needs
		// a theme that has one.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		if (savedInstanceState == null) {
			// A copy, so the forced Search mode leaves the intent's extras unchanged; any
			// ARG_DISPLAY_MODE that was passed in is overwritten.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.viewTopic(this, moduleId, forumId, topicId);
	}
}
