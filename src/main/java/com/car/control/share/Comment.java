package com.car.control.share;

/**
 * A comment on a CarLife post; times in seconds. replyUserId is 0 unless it answers another user.
 */
public class Comment {
	public long commentId;
	public long postId;
	public long authorId;
	public String authorName;
	public String authorAvatar;
	public String content;
	public long time;
	public long replyUserId;
	public String replyUserName;
}
