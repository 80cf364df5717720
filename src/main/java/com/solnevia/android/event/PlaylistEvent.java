/*
 * Reports a move through the playlist together with the entry it reached. The state is fixed at
 * construction, but the entry can be replaced later through setEntry.
 */
package com.solnevia.android.event;

import com.solnevia.android.media.PlaylistEntry;

public class PlaylistEvent {

    public enum PlaylistState {
        OnNext, OnLast, OnPrev, OnFirst
    }

    private PlaylistState state;
    private PlaylistEntry entry;

    public PlaylistEvent(PlaylistState state, PlaylistEntry entry) {
        this.state = state;
        this.entry = entry;
    }

    public PlaylistState getState() {
        return state;
    }

    public PlaylistEntry getEntry() {
        return entry;
    }

    public void setEntry(PlaylistEntry entry) {
        this.entry = entry;
    }
}
