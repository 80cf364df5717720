/*
 * An event for one player state change. State and share id are fixed in the constructor, while
 * both progress values start at 0 until setCurrentProgress fills them.
 */
package com.solnevia.android.event;

/**
 * Player state for the share being played; shareId is 0 when nothing is current. Progress is set
 * only on OnProgress, in milliseconds.
 */
public class PlayEvent {

    public enum PlayState {
        OnStart, OnPause, OnResume, OnStop, OnError, OnFinish, OnProgress
    }

    private PlayState state;
    private int shareId;
    private int currentProgress;
    private int totalProgress;

    public PlayEvent(PlayState state, int shareId) {
        this.state = state;
        this.shareId = shareId;
    }

    public PlayState getState() {
        return state;
    }

    public int getShareId() {
        return shareId;
    }

    /**
     * Sets both values at once, so they describe the same moment. For example, 30000 of 180000
     * means one sixth has played.
     */
    public void setCurrentProgress(int currentProgress, int totalProgress) {
        this.currentProgress = currentProgress;
        this.totalProgress = totalProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public int getTotalProgress() {
        return totalProgress;
    }
}
