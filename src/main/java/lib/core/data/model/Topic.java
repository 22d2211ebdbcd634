/*
 * One topic as ForumApi.getTopics reads it from the server. Fields that getTopics does not set,
 * such as the display and login names and most of the moderation flags, keep their default values.
 */
package lib.core.data.model;

import java.util.Date;

public class Topic {
	public String forumId;
	public String topicId;
	public String title;
	public String shortContent;
	public String authorName;
	public String authorDisplayName;
	public String authorLoginName;
	public String avatarUrl;
	public Date postTime;
	public Date lastReplyTime;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public boolean sticky;
	public boolean announcement;
	public boolean closed;
	public boolean deleted;
	public boolean hasNewPost;
	public boolean subscribed;
	public boolean canSubscribe;
	public boolean canDelete;
	public boolean canClose;
	public boolean canStick;
	public boolean approved;
	public boolean canApprove;
	public boolean moved;
}
