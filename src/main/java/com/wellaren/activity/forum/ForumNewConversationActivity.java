/*
 * Collects a recipient, a subject and a message and sends them as a new conversation of the
 * module; once the server accepts them it finishes with RESULT_FIRST_USER.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.jigneshram.eshikshan.updates.R;

import lib.core.forum.ForumApi;

/**
 * Starts a conversation with a user of the module ARG_MODULE_ID, then returns RESULT_FIRST_USER.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpForm(R.string.send, R.string.recipient, R.string.subject, R.string.message);
	}

	@Override
	public ForumApi.ActionResult send(String[] values) throws Exception {
		// values follow the hint order given to setUpForm: recipient, subject, message.
		return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
	}

	@Override
	public void onSent(String[] values) {
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
