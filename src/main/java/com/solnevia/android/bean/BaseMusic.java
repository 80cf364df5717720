/*
 * Serializable song record that Translation fills from explore, share and favourite replies, one
 * object per listed song.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

/**
 * One song as shown in lists and cards. shareId is the id of the share the song came with, the
 * id sent for favourite and delete requests.
 */
public class BaseMusic implements Serializable {

	/**
	 * A fixed serial version; changing it makes songs serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Names the song itself, so one song shared twice gives two objects with the same musicId and
	 * different shareIds.
	 */
	private int musicId;
	private String musicName;
	private String singer;
	private String albumUrl;
	private String musicUrl;
	private int shareId;

	public int getMusicId() {
		return musicId;
	}

	public void setMusicId(int musicId) {
		this.musicId = musicId;
	}

	public String getMusicName() {
		return musicName;
	}

	public void setMusicName(String musicName) {
		this.musicName = musicName;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	/**
	 * Cover image URL.
	 */
	public String getAlbumUrl() {
		return albumUrl;
	}

	public void setAlbumUrl(String albumUrl) {
		this.albumUrl = albumUrl;
	}

	/**
	 * Remote mp3 URL.
	 */
	public String getMusicUrl() {
		return musicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
	}

	public int getShareId() {
		return shareId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}
}
