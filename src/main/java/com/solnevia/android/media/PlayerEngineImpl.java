/*
 * Drives one Android MediaPlayer at a time to stream a Track's URL and reports each stage to a
 * single PlayerEngineListener. play builds a new player whenever the requested Track is a
 * different object from the current one, tearing the old player down first. Each player is
 * prepared asynchronously. Until preparation ends, play, pause and resume only set
 * playAfterPrepare, and onPrepared starts playback when that flag is set. A Handler task reports
 * progress, and the error callback stops the engine after too many failures within one second.
 */
package com.solnevia.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class PlayerEngineImpl implements PlayerEngine {
	private static final String TAG = "PlayerEngineImpl";

	private PlayerEngineListener mPlayerEngineListener;

	private InternalMediaPlayer mCurrentMediaPlayer;

	private PlayerEngine.Status status;

	/**
	 * Reposts itself every 1000 / 20 = 50 ms as long as a listener is set, but reports progress
	 * only while the player is actually playing. Once the listener is null, it stops rescheduling
	 * itself.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		@Override
		public void run() {
			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
					mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition(),
							mCurrentMediaPlayer.getDuration());
				}
				mHandler.postDelayed(this, 1000 / 20);
			}
		}
	};

	private Context mCx;

	/**
	 * With FAIL_TIME_FRAME, this lets the error callback tolerate up to two what == -1 errors
	 * inside one window before it stops playback.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000;// time period: 1 sec

	private long mLastFailTime = 0;
	private long mTimesFailed = 0;

	private Handler mHandler = new Handler();

	public PlayerEngineImpl(Context cx) {
		this.mCx = cx;
	}

	@Override
	public void pause() {
		if (mCurrentMediaPlayer != null) {
			status = Status.Pause;
			// A preparing player has nothing to pause yet, so clearing playAfterPrepare keeps
			// onPrepared from starting playback.
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	}

	@Override
	public void resume() {
		if (mCurrentMediaPlayer != null) {
			status = Status.Play;
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = true;
			} else {
				mCurrentMediaPlayer.start();
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackResume();
				}
			}
		}
	}

	public void clear() {
		cleanUp();
	}

	@Override
	public void play(Track playlistEntry) {

		if (playlistEntry == null) {
			return;
		}

		if (mCurrentMediaPlayer == null) {
			mCurrentMediaPlayer = build(playlistEntry);
		}
		// This compares by identity, so an equal but distinct Track object still tears down and
		// rebuilds the player. A failed build leaves the field null, and nothing plays.
		if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistEntry != playlistEntry) {
			cleanUp();
			mCurrentMediaPlayer = build(playlistEntry);
		}

		if (mCurrentMediaPlayer != null) {

			// A freshly built player is normally still preparing at this point, because build ends
			// with prepareAsync. A first play therefore usually only sets the flag, and the actual
			// start happens in onPrepared.
			if (!mCurrentMediaPlayer.preparing) {
				if (!mCurrentMediaPlayer.isPlaying()) {
					// start playing when player engine finishes buffering
					mHandler.removeCallbacks(mUpdateTimeTask);
					// Removing the task before reposting it with a 100 ms delay keeps two copies
					// of the progress loop from running.
					mHandler.postDelayed(mUpdateTimeTask, 100);

					if (mPlayerEngineListener != null) {
					    mPlayerEngineListener.onTrackStart();
					}
					mCurrentMediaPlayer.start();
					status = Status.Play;
				}
			} else {
				// mark start playing flag if player engine hasn't finished
				// buffering
				mCurrentMediaPlayer.playAfterPrepare = true;
			}
		}

	}

	public void stop() {
		status = Status.Finish;
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
	}

	/**
	 * The finally block still runs when stop throws IllegalStateException, so the early return
	 * does not skip release or nulling the field.
	 */
	private void cleanUp() {
		Log.i(TAG, "cleanUp");
		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// I already stopped it
				return;
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Returns a player that is already preparing asynchronously, or null when the stream path is
	 * missing or setup throws. In every failure case the new player is released first.
	 */
	private InternalMediaPlayer build(final Track playlistEntry) {
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		mediaPlayer.setWakeMode(mCx, PowerManager.PARTIAL_WAKE_LOCK);
		String path = playlistEntry.getStream();
		// A missing path reports a stream error and the track change to the listener. stop() then
		// tears down any current player and fires onTrackStop.
		if (path == null || path.isEmpty()) {
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStreamError();
				mPlayerEngineListener.onTrackChanged(playlistEntry);
			}
			stop();
			mediaPlayer.release();
			return null;
		}
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.playlistEntry = playlistEntry;

            final InternalMediaPlayer player = mediaPlayer;

			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackFinish();
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// preparing is cleared first so that later play, pause and resume calls act on
					// the player directly. Playback starts only if it was requested while the
					// player was preparing.
					player.preparing = false;
					if (player.playAfterPrepare) {
						player.playAfterPrepare = false;
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 100);
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackStart();
						}
						player.start();
					}
				}

			});
			mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackBuffering(percent);
					}
				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The return value tells MediaPlayer whether the error was handled. When it is
					// false, MediaPlayer also invokes the completion listener, which fires
					// onTrackFinish.
					boolean original = false;

					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
						original = true;
						// Likely handle this that the user gets notified that
						// something went wrong
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackStreamError();
						}
						stop();
					} else if (what == -1) {
						// Example: errors at 0, 400 and 800 ms give counts 1, 2 and 3, and the
						// third exceeds ACCEPTABLE_FAIL_NUMBER and stops the engine. An error more
						// than 1000 ms after the window start resets the count to 1 and opens a
						// new window, because mLastFailTime changes only on reset.
						long now = System.currentTimeMillis();
						if (now - mLastFailTime > FAIL_TIME_FRAME) {
							// reset counter
							mTimesFailed = 1;
							mLastFailTime = now;
						} else {
							// increase counter in time frame
							mTimesFailed++;
							if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
								// Handle this that the user gets notified that
								// something went wrong since we can not handle
								// more
								// errors in this time frame
								if (mPlayerEngineListener != null) {
									mPlayerEngineListener.onTrackStreamError();
								}
								stop();
								return true;
							}
						}
					}

					return original;
				}
			});
			mediaPlayer.preparing = true;
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return mediaPlayer;
	}

	@Override
	public Status getStatus() {
		return this.status;
	}

	@Override
	public boolean isPlaying() {
		// Reports false while the player is preparing, even when playAfterPrepare is set, until
		// start() has run.
		return (mCurrentMediaPlayer == null || mCurrentMediaPlayer.preparing) ? false : mCurrentMediaPlayer.isPlaying();
	}

	@Override
	public void setListener(PlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return mCurrentMediaPlayer;
	}

	private class InternalMediaPlayer extends MediaPlayer {
		public Track playlistEntry;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

}
