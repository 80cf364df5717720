/*
 * Pairs a Track with its Sharer in one mutable holder. Both stay null until their setters run.
 */
package com.solnevia.android.media;

/**
 * One playlist item: the track and the share it came with. The sharer may be null.
 */
public class PlaylistEntry {
	private Track track;
	private Sharer sharer;

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public Sharer getSharer() {
		return sharer;
	}

	public void setSharer(Sharer sharer) {
		this.sharer = sharer;
	}
}
