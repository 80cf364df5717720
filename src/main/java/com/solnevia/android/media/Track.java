/*
 * A mutable holder for what the player needs about one song: its name, singer, cover and two
 * addresses for the audio. Keeping the remote address in originalStream lets a local path or proxy
 * URL in stream still be tied to its source.
 */
package com.solnevia.android.media;

/**
 * What the player plays. stream is a local file path (starting with "/") or a cache proxy URL,
 * originalStream always the remote URL, url the cover image.
 */
public class Track {
	private int id;
	private String name;
	/**
	 * Open this address for playback, since it may point at a local copy.
	 */
	private String stream;
	private String originalStream;
	private String url;
	private String singer;
	private String shareName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public String getOriginalStream() {
		return originalStream;
	}

	public void setOriginalStream(String originalStream) {
		this.originalStream = originalStream;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setShareName(String shareName) {
		this.shareName = shareName;
	}
}
