/*
 * Full-screen now-playing screen that mirrors and drives a bound PlayerService. Each resume
 * registers for EventBus events and binds the service, and each pause undoes both. Once connected,
 * the play toggle and track info are taken from the service. PlayEvent then updates the time
 * labels and seek bar, and PlaylistEvent redraws the track info after prev or next. Play, pause,
 * skip and seek go to the service, while favorite and infect go through RequestApi, with results
 * posted back to the UI thread. When the cover image finishes loading, a blurred copy is drawn
 * into the background view.
 */
package com.solnevia.android.ui.player;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.R;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.event.PlaylistEvent;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.LocationHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class MusicPlayActivity extends MiaActivity implements View.OnClickListener
{
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the click and seek handlers
	 * call it directly.
	 */
	private PlayerService playerService;
	private ServiceConnection serviceConnection;
	private CacheProxyHelper cacheProxyHelper;

	private ImageView blurView, musicCover, prev, next, toPlaylist;
	private ImageView back, infect;

	private SeekBar seekBar;
	private TextView currentPosition, duration;

	private TextView musicName, singerName, shareName;

	private ToggleButton playToggle, storeToggle;
	/**
	 * The "mm:ss" pattern is applied to millisecond counts, so 83500 ms shows as "01:23". Only
	 * minutes and seconds are shown, so lengths past 59:59 wrap around. The counts are read in UTC
	 * (set in onCreate), so a zone whose offset is not whole hours does not shift the minutes.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
	private MiaImageLoaderListener imageLoaderListener = new MiaImageLoaderListener();

	/**
	 * Reset on each OnStart so the first OnProgress of a track sets the seek bar maximum and the
	 * duration label exactly once.
	 */
	private boolean isReadySetMax = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_music);

		cacheProxyHelper = CacheProxyHelper.getInstance();
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		initViews();
		configViews();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with the unregister and unbind in onPause, so events and the connection are
		// active only while the screen is in the foreground; each resume creates a fresh
		// ServiceConnection.
		EventBus.getDefault().register(this);
		bindPlayerService();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
		// Unbinds the connection made by the most recent onResume.
		unbindService(serviceConnection);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void initViews()
	{
		blurView = (ImageView) findViewById(R.id.blur_view);
		musicCover = (ImageView) findViewById(R.id.music_cover);
		prev = (ImageView) findViewById(R.id.prev);
		next = (ImageView) findViewById(R.id.next);
		toPlaylist = (ImageView) findViewById(R.id.to_play_list);
		back = (ImageView) findViewById(R.id.play_back);

		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		currentPosition = (TextView) findViewById(R.id.current_position);
		duration = (TextView) findViewById(R.id.duration);
		musicName = (TextView) findViewById(R.id.music_name);
		singerName = (TextView) findViewById(R.id.singer_name);
		playToggle = (ToggleButton) findViewById(R.id.play_toggle);
		shareName = (TextView) findViewById(R.id.music_sharer_name);
		storeToggle = (ToggleButton) findViewById(R.id.play_store);
		infect = (ImageView) findViewById(R.id.play_infect);

	}

	private void configViews()
	{
		musicCover.setOnClickListener(this);
		playToggle.setOnClickListener(this);
		prev.setOnClickListener(this);
		next.setOnClickListener(this);
		toPlaylist.setOnClickListener(this);
		back.setOnClickListener(this);

		seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only presses by the user count, so setChecked calls from onServiceConnected and
				// PlayEvent do not start or pause playback.
				if (buttonView.isPressed())
				{
					if (isChecked)
					{
						if (playerService != null && !playerService.isPlaying())
						{
							// With no MediaPlayer yet the service is asked to play(); otherwise
							// the existing player is resumed.
							if (playerService.getMediaPlayer() == null)
							{
								playerService.play();
							}
							else
							{
								playerService.resume();
							}
						}
					}
					else
					{
						if (playerService != null && playerService.isPlaying())
						{
							playerService.pause();
						}
					}
				}
			}
		});

		storeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Same press filter, because setMusicInfo sets this toggle from the sharer's
				// stored flag.
				if (buttonView.isPressed())
				{
					onStoreClicked(isChecked);
				}
			}
		});

		infect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				infectMusic();
			}
		});

	}

	private void bindPlayerService()
	{
		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				playerService = ((PlayerService.LocalBinder) service).getService();

				if (playerService != null)
				{
					// Syncs the toggle with the service; the press filter keeps this from calling
					// back into the service.
					if (playerService.isPlaying())
					{
						playToggle.setChecked(true);
					}
					else
					{
						playToggle.setChecked(false);
					}
					// The entry may be null here; setMusicInfo then falls back to the saved
					// playlist.
					PlaylistEntry entry = playerService.getCurrentEntry();
					setMusicInfo(entry);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				playerService = null;
			}
		};

		bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Fills the labels, cover, favorite toggle and infect icon. If the entry is null or has no
	 * sharer, it restores the last saved playlist and position from Hawk, hands them to the
	 * service, and shows that saved entry instead. With no saved playlist either, the screen closes.
	 */
	private void setMusicInfo(PlaylistEntry entry)
	{
		IPlaylist playlist;

		// No usable entry: restore the last saved playlist and position
		if (entry == null || entry.getSharer() == null)
		{
			playlist = Hawk.get("com.solnevia.music.ui.LATEST_MUSIC");
			if (playlist == null)
			{
				finish();
				return;
			}
			// The saved index is given to the service as its position and also looked up as the
			// entry id.
			int pos = Hawk.get("com.solnevia.music.ui.LATEST_POSITION");

			List<PlaylistEntry> entries = playlist.getPlaylist();
			// Each restored track's stream is rebuilt from its original URL: the downloaded file
			// path if FavoriteManager has one, otherwise the proxy URL from cacheProxyHelper.
			for (PlaylistEntry it : entries)
			{
				String url = it.getTrack().getOriginalStream();
				String localPath = FavoriteManager.getInstance().getIsReadyDownload(url);
				if (localPath != null)
				{
					it.getTrack().setStream(localPath);
				}
				else
				{
					it.getTrack().setStream(cacheProxyHelper.getProxyUrl(url));
				}
			}
			playerService.setPlaylist(playlist);
			playerService.setPosition(pos);
			entry = playlist.getEntryById(pos);
		}

		Track track = entry.getTrack();
		musicName.setText(track.getName());
		singerName.setText(track.getSinger());
		Sharer sharer = entry.getSharer();
		shareName.setText(getResources().getString(R.string.play_share, sharer.getSharerName()));
		ImageLoader.getInstance().displayImage(track.getUrl(), musicCover, imageLoaderListener);
		if (sharer.isStored())
		{
			storeToggle.setChecked(true);
		}
		else
		{
			storeToggle.setChecked(false);
		}
		if (sharer.isInfected())
		{
			infect.setImageResource(R.drawable.play_infect2);
		}
		else
		{
			infect.setImageResource(R.drawable.play_infect1);
		}

		// The seek bar counts seconds, so 83500 ms of playback puts the thumb at 83 while the
		// label shows "01:23".
		if (playerService.getMediaPlayer() != null)
		{
			seekBar.setProgress(playerService.getMediaPlayer().getCurrentPosition() / 1000);
			currentPosition.setText(formatter.format(playerService.getMediaPlayer().getCurrentPosition()));
		}

	}

	/**
	 * The toggle has already flipped. The sharer's stored flag follows the server: it takes the
	 * new value on success and the previous value on failure, and the toggle flips back then.
	 */
	private void onStoreClicked(final boolean isChecked)
	{
		Track track = playerService.getCurrentEntry().getTrack();
		final Sharer sharer = playerService.getCurrentEntry().getSharer();

		if (isChecked)
		{
			RequestApi.addFavoriteMusic(sharer.getShareId(), new RequestApi.ResponseListener()
			{
				@Override
				public void onSuccess(final String response)
				{
					// Posted with runOnUiThread so the flag, toggle and snack bar are updated on
					// the main thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sharer.setIsStored(isChecked);
							showTip(getResources().getString(R.string.star_yes_ok));
						}
					});
				}

				@Override
				public void onFailed(int errCode, String errMsg)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Rolls the flag and toggle back to the state before the press.
							sharer.setIsStored(!isChecked);
							storeToggle.setChecked(!isChecked);
							showTip(getString(R.string.add_star_failed));
						}
					});
				}
			});
		}
		else
		{
			// Removal takes the share id as a string plus the track's original URL.
			RequestApi.deleteFavoriteMusic(String.valueOf(sharer.getShareId()), track.getOriginalStream(), new RequestApi.ResponseListener()
			{
				@Override
				public void onSuccess(String response)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sharer.setIsStored(isChecked);
							showTip(getResources().getString(R.string.star_no_ok));
						}
					});
				}

				@Override
				public void onFailed(int errCode, String errMsg)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sharer.setIsStored(!isChecked);
							storeToggle.setChecked(!isChecked);
							showTip("取消收藏失败");
						}
					});
				}
			});
		}
	}

	/**
	 * An already infected sharer only gets a tip. Otherwise the infect id is sent with the
	 * latitude, longitude and address from LocationHelper. Success marks the sharer and switches
	 * the icon, and failure shows the server's message without changing state.
	 */
	private void infectMusic()
	{
		final Sharer sharer = playerService.getCurrentEntry().getSharer();
		if (sharer.isInfected())
		{
			showTip("你已经妙推过啦！");
		}
		else
		{
			ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
			RequestApi.infectMusic(sharer.getInfectId(), location.latitude, location.longitude, location.address, new RequestApi.ResponseListener()
			{
				@Override
				public void onSuccess(final String response)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sharer.setIsInfected(true);
							infect.setImageResource(R.drawable.play_infect2);
							showTip("妙推成功");
						}
					});
				}

				@Override
				public void onFailed(final int errCode, final String errMsg)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showTip(errMsg);
						}
					});
				}
			});
		}
	}

	private void showTip(String str)
	{
		// Shows the snack bar inside the play_snack_bar container, using colors from resources and
		// a height of Constants.SNACK_HEIGHT dp converted to pixels.
		MyUtils.showSnackBar(this, str, getResources().getString(R.string.snack_before_color), getResources().getString(R.string.snack_after_color), 0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT), (ViewGroup) findViewById(R.id.play_snack_bar));
	}

	@Override
	public void onClick(View v)
	{
		// Back finishes with the slide-down exit. The cover opens the detail screen for the
		// current entry, and prev and next only ask the service to move, since the screen is
		// redrawn when the matching PlaylistEvent arrives.
		switch (v.getId())
		{
			case R.id.play_back:
				finish();
				overridePendingTransition(0, R.anim.activity_out_to_buttom);
				break;
			case R.id.to_play_list:
				Intent intent = new Intent(this, MusicPlayListActivity.class);
				startActivity(intent);
				break;
			case R.id.music_cover:
				// Copies the current track into the bean's music part and the sharer into its
				// social part; the bean is passed under the "MusicDetailInfo" extra.
				MusicDetailInfo detail = new MusicDetailInfo();
				Track track = playerService.getCurrentEntry().getTrack();
				Sharer sharer = playerService.getCurrentEntry().getSharer();
				detail.music.setMusicId(track.getId());
				detail.music.setSinger(track.getSinger());
				detail.music.setAlbumUrl(track.getUrl());
				detail.music.setMusicName(track.getName());
				detail.music.setMusicUrl(track.getOriginalStream());
				detail.social.shareId = sharer.getShareId();
				detail.social.infectId = sharer.getInfectId();
				detail.social.shareComment = sharer.getShareContent();
				detail.social.sharer.setNickname(sharer.getSharerName());
				detail.social.time = sharer.getShareTime();
				detail.social.location = sharer.getLocation();
				detail.social.sharer.setId(sharer.getUserId());
				Intent detailIntent = new Intent(this, MusicDetailActivity.class);
				detailIntent.putExtra("MusicDetailInfo", detail);
				startActivity(detailIntent);
				overridePendingTransition(R.anim.push_right_in, 0);
				break;
			case R.id.prev:
				playerService.prev();
				break;
			case R.id.next:
				playerService.next();
				break;
		}
	}

	/**
	 * Runs after the image loader has filled musicCover, so its drawable holds the loaded bitmap;
	 * the blurred copy from MyUtils.fastBlur with 16 becomes the background.
	 */
	private void blur()
	{
		Bitmap coverBmp = ((BitmapDrawable) musicCover.getDrawable()).getBitmap();
		final Bitmap blurBmp = MyUtils.fastBlur(this, coverBmp, 16);
		blurView.setImageBitmap(blurBmp);
	}

	public void onEventMainThread(PlayEvent event)
	{

		// OnStart marks the toggle as playing and re-arms the one-time max setup, OnProgress moves
		// the labels and bar, and OnStop returns them to zero.
		switch (event.getState())
		{
			case OnStart:
				isReadySetMax = false;
				playToggle.setChecked(true);
				break;
			case OnProgress:
				int currentProgress = event.getCurrentProgress();
				currentPosition.setText(formatter.format(currentProgress));

				int totalProgress = event.getTotalProgress();
				if (!isReadySetMax)
				{
					// Seek bar works in whole seconds, rounded up
					int max = totalProgress / 1000;
					// For example, 215300 ms gives 215 whole seconds with a remainder, so the max
					// becomes 216 and the last partial second still has a step.
					if (totalProgress % 1000 != 0)
					{
						max++;
					}
					seekBar.setMax(max);
					duration.setText(formatter.format(totalProgress));
					isReadySetMax = true;
				}

				// Scales the millisecond position onto the bar: with max 216, 107650 of 215300 ms
				// gives 216 * 107650 / 215300 = 108.
				int progress = (seekBar.getMax() * currentProgress) / totalProgress;
				seekBar.setProgress(progress);

				break;
			case OnStop:
				// A zero count formats as "00:00".
				currentPosition.setText(formatter.format(0));
				playToggle.setChecked(false);
				seekBar.setProgress(0);
				break;
		}

	}

	public void onEventMainThread(PlaylistEvent event)
	{
		// Only OnPrev and OnNext redraw the screen; a null entry in the event sends setMusicInfo
		// down its restore path.
		switch (event.getState())
		{
			case OnPrev:
			case OnNext:
				setMusicInfo(event.getEntry());
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Leaves with the same slide-down exit as the back button.
		overridePendingTransition(0, R.anim.activity_out_to_buttom);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Redraws the blurred background each time a cover finishes loading.
	 */
	private class MiaImageLoaderListener extends SimpleImageLoadingListener
	{
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			super.onLoadingComplete(imageUri, view, loadedImage);
			blur();
		}
	}

	/**
	 * progress holds the target in milliseconds. It starts at the current position when a touch
	 * begins, follows user drags, and is applied as a single seek when the touch ends.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener
	{
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress_, boolean fromUser)
		{
			if (fromUser)
			{
				MediaPlayer mPlayer = playerService.getMediaPlayer();
				if (mPlayer != null)
				{
					// Converts the thumb step back to milliseconds: with a 215300 ms duration and
					// max 216, step 54 gives 215300 * 54 / 216 = 53825 ms.
					progress = mPlayer.getDuration() * progress_ / seekBar.getMax();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// A touch that does not move the thumb seeks to where playback already is.
			MediaPlayer mPlayer = playerService.getMediaPlayer();
			if (mPlayer != null)
			{
				progress = mPlayer.getCurrentPosition();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			MediaPlayer mPlayer = playerService.getMediaPlayer();
			if (mPlayer != null)
			{
				// Seeking only on release avoids a seek for every step while the thumb is dragged.
				mPlayer.seekTo(progress);
			}
		}
	}
}
