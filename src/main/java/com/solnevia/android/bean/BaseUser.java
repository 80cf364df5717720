/*
 * Serializable user record that Translation fills for sharers, infect-list members, recommenders
 * and comments. Each use sets only some fields and leaves the rest null or 0.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

/**
 * A user reference: id, nickname and avatar. Used as a card's comment, message holds the comment
 * text and an id of 0 means there is no comment.
 */
public class BaseUser implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String nickname;
	private String iconUrl;
	/**
	 * Set only when the object stands for a comment.
	 */
	private String message;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
