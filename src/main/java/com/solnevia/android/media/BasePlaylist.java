/*
 * Keeps an ordered in-memory list of entries with a current position and play mode, and implements
 * every IPlaylist operation except getListType, which each subclass supplies. Inserts and removals
 * go straight to the list. The position is stored as given: it is not checked against the list
 * size and does not move when entries are added or removed.
 */
package com.solnevia.android.media;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlaylist implements IPlaylist {
	protected int position = 0;
	protected List<PlaylistEntry> musics = new ArrayList<PlaylistEntry>();
	protected PlayMode mode = PlayMode.Normal;

	@Override
	public PlayMode getPlayMode() {
		return this.mode;
	}

	@Override
	public void setPlayMode(PlayMode mode) {
		this.mode = mode;
	}

	@Override
	public int getPosition() {
		return this.position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getTotalSize() {
		return this.musics == null ? 0 : this.musics.size();
	}

	@Override
	public abstract ListType getListType();

	@Override
	public PlaylistEntry getEntryById(int position) {
		// An index past the end returns null instead of throwing. For three entries, position 3
		// returns null and position 2 returns the last entry.
		if (musics != null && !musics.isEmpty() && musics.size() > position) {
			return musics.get(position);
		} else {
			return null;
		}
	}

	@Override
	public void addPlaylistEntry(PlaylistEntry item) {
		// Null items are dropped, so this method never adds a null to the list.
		if (item != null) {
			this.musics.add(item);
		}
	}

	@Override
	public void addPlaylistEntry(int position, PlaylistEntry item) {
		if (item != null) {
			this.musics.add(position, item);
		}
	}

	@Override
	public void addPlaylistEntrys(List<PlaylistEntry> items) {
		if (items != null) {
			musics.addAll(items);
		}
	}

	@Override
	public void addPlaylistEntrys(int position, List<PlaylistEntry> items) {
		if (items != null) {
			musics.addAll(position, items);
		}
	}

	@Override
	public PlaylistEntry removePlaylistEntry(int position) {
		return musics.remove(position);
	}

	@Override
	public boolean removePlaylistEntry(PlaylistEntry item) {
		return musics.remove(item);
	}

	@Override
	public boolean isEmpty() {
		return (musics == null || musics.size() <= 0);
	}

	@Override
	public void reset() {
		// Clearing the list and rewinding the position to 0 together stop the position from
		// pointing at entries that no longer exist.
		musics.clear();
		this.position = 0;
	}

	@Override
	public List<PlaylistEntry> getPlaylist() {
		return musics;
	}

}
