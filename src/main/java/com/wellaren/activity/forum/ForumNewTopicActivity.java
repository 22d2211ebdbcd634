package com.wellaren.activity.forum;

import android.os.Bundle;

import com.jigneshram.eshikshan.updates.R;

import lib.core.forum.ForumApi;

/**
 * Posts a new topic to the forum ARG_FORUM_ID of the module ARG_MODULE_ID, then returns RESULT_FIRST_USER.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpForm(R.string.send, R.string.subject, R.string.message);
	}

	@Override
	public ForumApi.ActionResult send(String[] values) throws Exception {
		return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
	}

	@Override
	public void onSent(String[] values) {
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
