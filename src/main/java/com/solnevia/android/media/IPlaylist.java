/*
 * Defines a playlist as an indexed collection of PlaylistEntry items with a current position, a
 * Normal or Random play mode and a ListType tag naming the kind of list.
 */
package com.solnevia.android.media;

import java.util.List;

public interface IPlaylist {
	public enum PlayMode {
		Normal, Random
	}

	public enum ListType {
		Nearby, MyFavorite, MyShare, Detail, Search
	}

	int getPosition();

	void setPosition(int position);

	PlayMode getPlayMode();

	void setPlayMode(PlayMode playMode);

	int getTotalSize();

	/**
	 * Despite its name, this method takes an index into the list.
	 */
	PlaylistEntry getEntryById(int position);

	void addPlaylistEntry(PlaylistEntry item);

	void addPlaylistEntry(int position, PlaylistEntry item);

	void addPlaylistEntrys(List<PlaylistEntry> items);

	void addPlaylistEntrys(int position, List<PlaylistEntry> items);

	PlaylistEntry removePlaylistEntry(int position);

	boolean removePlaylistEntry(PlaylistEntry item);

	void reset();

	ListType getListType();

	boolean isEmpty();

	List<PlaylistEntry> getPlaylist();

}
