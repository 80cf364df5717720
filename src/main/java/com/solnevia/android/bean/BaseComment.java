/*
 * Serializable holder for one comment in a share's comment list, filled from a server item by
 * Translation.createBaseComment.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

/**
 * One comment row of a share. The id is the comment id, also the paging cursor and the reply
 * target.
 */
public class BaseComment implements Serializable {

	/**
	 * A fixed serial version; changing it makes comments serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	/**
	 * The commenter's user id, kept apart from id, which names the comment itself.
	 */
	private int userId;
	private String nickname;
	private String iconUrl;
	private String comment;
	private long timestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
