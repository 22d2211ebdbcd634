package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.context.ApplicationContext;

import lib.core.forum.ForumApi;
import lib.core.helper.ExceptionLogger;
import lib.core.util.BackgroundTask;

/**
 * A form of text fields and a button that sends them to the forum of ARG_MODULE_ID. An empty
 * field, a refusal (with the server's message) or a failure shows a message and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public static final int[] FIELD_IDS = { R.id.field_1, R.id.field_2, R.id.field_3 };

	public ApplicationContext appContext;
	public long moduleId;
	public EditText[] fields;

	/**
	 * Sends the field values; runs in the background.
	 */
	public abstract ForumApi.ActionResult send(String[] values) throws Exception;

	/**
	 * Called once the forum accepted the values.
	 */
	public abstract void onSent(String[] values);

	/**
	 * Shows one field for each hint, and the button with its text.
	 */
	public void setUpForm(int buttonText, int... hints) {
		setContentView(R.layout.forum_form);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		fields = new EditText[hints.length];
		for (int i = 0; i < FIELD_IDS.length; i++) {
			EditText field = findViewById(FIELD_IDS[i]);
			if (i < hints.length) {
				field.setHint(hints[i]);
				fields[i] = field;
			} else {
				field.setVisibility(View.GONE);
			}
		}
		Button button = findViewById(R.id.send);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	public void submit() {
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = fields[i].getText().toString();
			if (values[i].trim().isEmpty()) {
				Toast.makeText(this, getString(R.string.field_empty, fields[i].getHint()), Toast.LENGTH_LONG).show();
				return;
			}
		}
		new SendTask(values).execute();
	}

	public class SendTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
		public final String[] values;

		public SendTask(String[] values) {
			this.values = values;
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				return send(values);
			} catch (Exception e) {
				ExceptionLogger.logException(e);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			if (result != null && result.success) {
				onSent(values);
			} else {
				String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
				Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
