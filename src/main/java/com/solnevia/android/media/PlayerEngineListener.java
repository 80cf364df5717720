/*
 * Callbacks through which a player engine reports track start, pause, resume, stop, change and
 * finish, stream errors, buffering percentage and progress as a position against a duration.
 */
package com.solnevia.android.media;

public interface PlayerEngineListener {
	public abstract void onTrackPause();

	public abstract void onTrackResume();

	public abstract boolean onTrackStart();

	public abstract void onTrackStop();

	public abstract void onTrackStreamError();

	public abstract void onTrackChanged(Track track);

	public abstract void onTrackFinish();

	public abstract void onTrackBuffering(int percent);

	public abstract void onTrackProgress(int progress, int max);
}
