/*
 * Signs in with a user name and password. Once the server accepts them, it saves both for the
 * module and closes.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.jigneshram.eshikshan.updates.R;

import lib.core.forum.ForumApi;

/**
 * Signs in to the module ARG_MODULE_ID and saves the credentials the topic lists sign in with.
 */
public class ForumSignInActivity extends ForumFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpForm(R.string.sign_in, R.string.user_name, R.string.password);
		// Masks the second field; the password variation works only together with TYPE_CLASS_TEXT.
		fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public ForumApi.ActionResult send(String[] values) throws Exception {
		// moduleId is not passed here; it is used only when onSent saves the credentials.
		return appContext.forumManager.signIn(values[0], values[1]);
	}

	@Override
	public void onSent(String[] values) {
		appContext.credentialStore.save(appContext.forumManager.getModule(moduleId), values[0], values[1]);
		finish();
	}
}
