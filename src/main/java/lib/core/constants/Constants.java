package lib.core.constants;

public class Constants {

	/**
	 * What a topic list shows. ForumTopicFragment reads it from ARG_DISPLAY_MODE.
	 */
	public enum DisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	/**
	 * Screens reported to the screen tracker.
	 */
	public enum ScreenType {
		FeedArticleView
	}
}
