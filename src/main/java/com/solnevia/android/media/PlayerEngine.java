/*
 * Defines a single-track audio player that plays, pauses, resumes and stops a Track and reports to
 * one listener.
 */
package com.solnevia.android.media;

import android.media.MediaPlayer;

public interface PlayerEngine {

	public enum Status {
		Play, Pause, Finish, Unknown
	}

	void clear();

	void play(Track item);

	void stop();

	void pause();

	void resume();

	boolean isPlaying();

	void setListener(PlayerEngineListener listener);

	PlayerEngine.Status getStatus();

	MediaPlayer getMediaPlayer();

}
