package com.wellaren.context;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.jigneshram.eshikshan.updates.R;

import app.core.data.forum.Conversation;
import lib.core.constants.Constants;
import lib.core.data.model.ForumListItem;
import lib.core.data.model.ForumModule;
import lib.core.forum.ForumManager;

/**
 * The application. Its fields serve every screen; the forum module, theme and search mode are
 * settings in res/values/settings.xml.
 */
public class ApplicationContext extends Application {
	public ModuleManager moduleManager;
	public ForumManager forumManager;
	public ThemeManager themeManager;
	public UiSettings uiSettings;
	public ScreenTracker screenTracker;
	public ChromeController chromeController;
	public CredentialStore credentialStore;
	public ForumSession forumSession;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build(), null, false);
		Resources res = getResources();
		moduleManager = new ModuleManager();
		forumManager = new ForumManager(new ForumModule(res.getInteger(R.integer.forum_module_id), res.getString(R.string.forum_module_name), res.getString(R.string.forum_module_url)));
		themeManager = new ThemeManager(res);
		uiSettings = new UiSettings(res.getInteger(R.integer.search_mode));
		screenTracker = new ScreenTracker();
		chromeController = new ChromeController();
		credentialStore = new CredentialStore(getSharedPreferences("credentials", Context.MODE_PRIVATE));
		forumSession = new ForumSession();
	}

	/**
	 * Screens start activities from this context, which has no task of its own.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static class ModuleManager {
		public long openedModuleId = -1;

		public void onModuleOpened(long moduleId) {
			openedModuleId = moduleId;
		}
	}

	public static class ThemeManager {

		public static class Theme {
			public String ActionBarBgColor;
			public String FloatActionButtonBgColor;
		}

		public boolean darkTheme;
		public Theme theme = new Theme();

		public ThemeManager(Resources res) {
			darkTheme = res.getBoolean(R.bool.dark_theme);
			theme.ActionBarBgColor = res.getString(R.string.action_bar_color);
			theme.FloatActionButtonBgColor = res.getString(R.string.fab_color);
		}

		public boolean isDarkTheme() {
			return darkTheme;
		}

		public Theme getTheme() {
			return theme;
		}
	}

	public static class UiSettings {
		/**
		 * 1: search in the options menu; 2: also the app-bar search button.
		 */
		public int searchMode;

		public UiSettings(int searchMode) {
			this.searchMode = searchMode;
		}

		public int getSearchMode() {
			return searchMode;
		}
	}

	/**
	 * Stand-in for an analytics service: it only logs the screens shown.
	 */
	public static class ScreenTracker {
		public void trackScreen(Constants.ScreenType screen) {
			Log.i("ScreenTracker", screen.name());
		}
	}

	/**
	 * Whether the app's toolbar is shown, as the screens that hide it on scroll report it.
	 */
	public static class ChromeController {
		public boolean toolbarShown = true;

		public void onToolbarHidden() {
			toolbarShown = false;
		}

		public void onToolbarShown() {
			toolbarShown = true;
		}
	}

	/**
	 * The user name and password saved per module at sign-in.
	 */
	public static class CredentialStore {
		public final SharedPreferences prefs;

		public CredentialStore(SharedPreferences prefs) {
			this.prefs = prefs;
		}

		public String getUserName(ForumModule module) {
			return prefs.getString("user_" + module.id, null);
		}

		public String getPassword(ForumModule module) {
			return prefs.getString("password_" + module.id, null);
		}

		public void save(ForumModule module, String userName, String password) {
			prefs.edit().putString("user_" + module.id, userName).putString("password_" + module.id, password).apply();
		}
	}

	/**
	 * What the user picked last, for the screen that opens it.
	 */
	public static class ForumSession {
		public ForumListItem selectedItem;
		public Conversation currentConversation;
	}
}
