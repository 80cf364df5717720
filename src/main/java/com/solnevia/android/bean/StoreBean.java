/*
 * Serializable value object for one stored music share, set through its constructor and exposed by
 * a getter and setter per field. It holds the same fields as ProfileShareBean except commentNum
 * and viewNum, yet takes them in a different order, beginning with music.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

public class StoreBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private BaseMusic music;
	private int star;
	private String sharerName;
	private int infectId;
	private boolean isInfected;
	private int shareTime;
	private String shareContent;
	private String location;
	private int userId;

	/**
	 * Argument order is music, star, sharerName, infectId, isInfected, shareTime, shareContent,
	 * location, userId; star, infectId, shareTime and userId are all ints, so the compiler cannot
	 * catch a swap among them.
	 */
	public StoreBean(BaseMusic music, int star, String sharerName,
			int infectId, boolean isInfected, int shareTime,
			String shareContent, String location, int userId) {
		this.music = music;
		this.star = star;
		this.sharerName = sharerName;
		this.infectId = infectId;
		this.isInfected = isInfected;
		this.shareTime = shareTime;
		this.shareContent = shareContent;
		this.location = location;
		this.userId = userId;

	}

	/**
	 * Returns the reference stored by the constructor or setMusic, so edits made through it change
	 * this bean's music.
	 */
	public BaseMusic getMusic() {
		return music;
	}

	public void setMusic(BaseMusic music) {
		this.music = music;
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

	public int getShareTime() {
		return shareTime;
	}

	public void setShareTime(int shareTime) {
		this.shareTime = shareTime;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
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

}
