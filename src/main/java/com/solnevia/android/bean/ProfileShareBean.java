/*
 * Serializable value object for one shared music item shown on a profile, filled all at once by
 * its constructor and then read or changed through one getter and one setter per field.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

public class ProfileShareBean implements Serializable {
	/**
	 * Kept at 1L so instances written with this class shape still deserialise; Java throws
	 * InvalidClassException when a stream's value differs from this one.
	 */
	private static final long serialVersionUID = 1L;
	private String shareContent;
	private int shareTime;
	private BaseMusic music;
	private int commentNum;
	private int star;
	private String sharerName;
	private int infectId;
	private boolean isInfected;
	private String location;
	private int userId;
	private int viewNum;

	/**
	 * Arguments are positional and map one to one onto fields; some neighbours share a type
	 * (commentNum and star, userId and viewNum), so swapping them compiles and silently stores
	 * wrong values. music is kept as the same reference passed in.
	 */
	public ProfileShareBean(String shareContent, int shareTime,
			BaseMusic music, int commentNum, int star, String sharerName,
			int infectId, boolean isInfected, String location, int userId, int viewNum) {
		this.shareContent = shareContent;
		this.shareTime = shareTime;
		this.music = music;
		this.commentNum = commentNum;
		this.star = star;
		this.sharerName = sharerName;
		this.infectId = infectId;
		this.isInfected = isInfected;
		this.location = location;
		this.userId = userId;
		this.viewNum = viewNum;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public int getShareTime() {
		return shareTime;
	}

	public void setShareTime(int shareTime) {
		this.shareTime = shareTime;
	}

	public BaseMusic getMusic() {
		return music;
	}

	public void setMusic(BaseMusic music) {
		this.music = music;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getSharerName() {
		return sharerName;
	}

	public void setSharerName(String sharerName) {
		this.sharerName = sharerName;
	}


	public int getInfectId() {
		return infectId;
	}

	public void setInfectId(int infectId) {
		this.infectId = infectId;
	}

	public boolean isInfected() {
		return isInfected;
	}

	public void setIsInfected(boolean isInfected) {
		this.isInfected = isInfected;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getViewNum() {
		return viewNum;
	}

	public void setViewNum(int viewNum) {
		this.viewNum = viewNum;
	}

}
