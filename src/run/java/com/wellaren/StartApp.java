/*
 * Background tasks are queued on a paused executor and run only inside show(), which also drains
 * the main looper. This means each printed screen and screenshot reflects the state after that
 * step's loading. The steps run in a fixed order: optional sign-in before the activity exists, the
 * intent built from extras, setup, paging by scrolling, then each pick. step numbers the
 * screenshots across all of them.
 */
package com.wellaren;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import lib.core.constants.Constants;

/**
 * Starts the app, MainActivity under Robolectric, against the running stub forum server (see
 * README), prints what the screen lists and writes target/screen-N.png after each step. Run by
 * surefire (mvn test -Dtest=StartApp) with these properties:
 * extras: MainActivity's extras, "KEY=value,KEY=value"; user, password: signs in first and stores
 * them, as the sign-in screen does;
 * pick: rows to tap, one after the other, by their text ("Classes,Class 10"); "back" presses Back;
 * pages: scrolls to the footer until that many pages are loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class StartApp {
	/**
	 * Holds AsyncTask work until show() runs it, so loading happens only at known points.
	 */
	public PausedExecutorService background = new PausedExecutorService();
	public MainActivity activity;
	/**
	 * Incremented before use, so the first screenshot is screen-1.png.
	 */
	public int step;

	@Test
	public void start() throws Exception {
		// Must happen before any activity starts, or its first tasks would go to the real
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		if (System.getProperty("user") != null) {
			app.credentialStore.save(app.forumManager.module, System.getProperty("user"), System.getProperty("password"));
			// Runs on the test thread as a direct request to the server, so the session exists
			// before MainActivity starts.
			app.forumManager.signIn(System.getProperty("user"), System.getProperty("password"));
		}
		Intent intent = new Intent(app, MainActivity.class);
		// An empty property gives one empty entry, which none of the branches below accept. The
		// limit of 2 keeps later '=' signs in the value: "Q=a=b" puts "a=b".
		for (String extra : System.getProperty("extras", "").split(",")) {
			String[] pair = extra.split("=", 2);
			// These three keys get typed values; for them an entry without '=' throws on pair[1].
			// "ARG_MODULE_ID=5" puts the long 5, while "ARG_FORUM_ID=3" puts the string "3".
			if (pair[0].equals("ARG_DISPLAY_MODE")) {
				intent.putExtra(pair[0], Constants.DisplayMode.valueOf(pair[1]));
			} else if (pair[0].equals("ARG_MODULE_ID")) {
				intent.putExtra(pair[0], Long.parseLong(pair[1]));
			} else if (pair[0].equals("ARG_CONVERSATIONS")) {
				intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
			} else if (pair.length == 2) {
				intent.putExtra(pair[0], pair[1]);
			}
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		show("start");
		// Starts at page 2 because the first page loaded at start; pages=3 scrolls twice. Stops
		// early when no list is shown.
		for (int page = 2; page <= Integer.parseInt(System.getProperty("pages", "1")); page++) {
			ListView list = shownList(activity.getWindow().getDecorView());
			if (list == null) {
				break;
			}
			// Selecting the last row brings the list to its end, which is where the next page is
			// asked for; show() then lets it load.
			list.setSelection(list.getCount() - 1);
			show("page " + page);
		}
		for (String pick : System.getProperty("pick", "").split(",")) {
			if (pick.isEmpty()) {
				continue;
			} else if (pick.equals("back")) {
				activity.onBackPressed();
			} else {
				ListView list = shownList(activity.getWindow().getDecorView());
				// Clicks the first row whose joined texts contain the pick as a substring; when
				// none matches, nothing is clicked but the step is still shown and captured.
				for (int i = 0; i < list.getCount(); i++) {
					// A freshly built row is used only to read its texts and is passed as the
					// clicked view.
					View row = list.getAdapter().getView(i, null, list);
					if (texts(row).contains(pick)) {
						list.performItemClick(row, i, i);
						break;
					}
				}
			}
			show(pick);
		}
	}

	/**
	 * Lets the screen load, prints its rows and writes its screenshot.
	 */
	public void show(String title) throws Exception {
		// Several rounds, because work run in one round can queue or post more. idleFor moves the
		// clock a second so delayed posts run, and the sleep gives real threads outside the
		// executor time to finish.
		for (int i = 0; i < 5; i++) {
			background.runAll();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(200);
		}
		System.out.println("== " + title + ": " + activity.getSupportActionBar().getTitle());
		ListView list = shownList(activity.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getCount(); i++) {
			String row = texts(list.getAdapter().getView(i, null, list));
			if (!row.isEmpty()) {
				System.out.println(row);
			}
		}
		// Reset after printing, so the next step shows only its own toast.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		// Drains every intent started since the last step, so each is printed once.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("started: " + started);
		}
		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; with w400dp at xhdpi the width is 800 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the write fails if target/ does not
		// exist.
		String file = "target/screen-" + (++step) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	/**
	 * The topmost shown ListView under view, or null.
	 */
	public static ListView shownList(View view) {
		ListView found = null;
		// isShown also requires every ancestor to be visible and attached, so lists in hidden
		// fragments are skipped.
		if (view instanceof ListView && view.isShown()) {
			found = (ListView) view;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = shownList(((ViewGroup) view).getChildAt(i));
				// Later children overwrite earlier finds, because later children are drawn on top.
				found = list != null ? list : found;
			}
		}
		return found;
	}

	/**
	 * The shown texts of a row, " | " between them.
	 */
	public static String texts(View view) {
		// Hidden text views add nothing, and a hidden group stops the loop below at once.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			return ((TextView) view).getText().toString();
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && view.getVisibility() == View.VISIBLE && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			// Empty pieces add no separator: the pieces "A", "" and "B" give "A | B".
			texts += texts.isEmpty() || text.isEmpty() ? text : " | " + text;
		}
		return texts;
	}
}
