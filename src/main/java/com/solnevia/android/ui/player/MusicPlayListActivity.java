/*
 * Shows the bound PlayerService's playlist and starts playback from a tapped row. In normal order,
 * rows map directly to service positions. In Random mode, the list shown is rebuilt from
 * FavoriteManager's favorites, and rows are matched to service entries by track id. The service is
 * bound in onCreate and unbound in onDestroy. EventBus registration follows resume and pause, so
 * the highlight follows OnNext and OnPrev only while the screen is visible.
 */
package com.solnevia.android.ui.player;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solnevia.android.R;
import com.solnevia.android.bean.BaseMusic;
import com.solnevia.android.bean.StoreBean;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.event.PlaylistEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MiaActivity;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;

public class MusicPlayListActivity extends MiaActivity
{
	private ImageView back;
	private PlayerService playerService;
	private ServiceConnection serviceConnection;
	private PlaylistAdapter adapter;
	/**
	 * Filled only in Random mode, with the rows built from favorites.
	 */
	private List<PlaylistEntry> entrys;
	/**
	 * Highlighted row for each mode; -1 until the current entry is known.
	 */
	private int normalPosition = -1, randomPosition = -1;

	private ListView playlist;
	private CacheProxyHelper cacheProxyHelper;
	private FavoriteManager favoriteManager;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_list);
		cacheProxyHelper = CacheProxyHelper.getInstance();
		favoriteManager = FavoriteManager.getInstance();
		bindPlayerService();
		back = (ImageView) findViewById(R.id.playlist_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		playlist = (ListView) findViewById(R.id.playlist);
		// Starts with no data; onServiceConnected fills it.
		adapter = new PlaylistAdapter(null, MusicPlayListActivity.this);
		playlist.setAdapter(adapter);
		playlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In Random mode, the service index whose track id matches the tapped row is the
				// one played, while the adapter highlights the tapped row; with no match, nothing
				// happens.
				if (playerService.getPlaylist().getPlayMode() == IPlaylist.PlayMode.Random)
				{
					// Shown list differs from the service's shuffled order; find the matching track
					for (int i = 0; i < playerService.getPlaylist().getPlaylist().size(); i++)
					{
						if (entrys.get(position).getTrack().getId() == playerService.getPlaylist().getPlaylist().get(i).getTrack().getId())
						{
							adapter.setPlayPosition(position);
							playerService.setPosition(i);
							playerService.play();
							break;
						}
					}
				}
				else
				{
					// In normal order the row index is the service position.
					adapter.setPlayPosition(position);
					playerService.setPosition(position);
					playerService.play();
				}
			}
		});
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
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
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
					// With no playlist in the service, the adapter stays empty.
					if (playerService.getPlaylist() != null)
					{
						if (playerService.getPlaylist().getPlayMode() == IPlaylist.PlayMode.Random)
						{
							// Favorites are converted to StoreBean through
							// Translation.createStoreInfo and turned into a MyFavorite-typed
							// playlist for display.
							List<StoreBean> storeData = new LinkedList<>();
							storeData.addAll(Translation.createStoreInfo(favoriteManager.getFavoriteList()));
							IPlaylist playlist = buildSharePlaylist(storeData);
							entrys = playlist.getPlaylist();

							// The loop does not stop at a match, so if a track id appears twice,
							// the last matching row is highlighted.
							for (int i = 0; i < entrys.size(); i++)
							{
								if (entrys.get(i).getTrack().getId() == playerService.getCurrentEntry().getTrack().getId())
								{
									randomPosition = i;
								}
							}
							adapter.setData(playlist, randomPosition);
						}
						else
						{
							normalPosition = playerService.getPosition();
							adapter.setData(playerService.getPlaylist(), normalPosition);
						}
					}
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
	 * Builds one entry per StoreBean, in list order, into a SharePlaylist.
	 */
	private IPlaylist buildSharePlaylist(List<StoreBean> favoriteData)
	{
		IPlaylist playlist = new SharePlaylist();
		List<PlaylistEntry> entries = new LinkedList<>();
		for (StoreBean storeInfo : favoriteData)
		{
			entries.add(buildPlaylistEntry(storeInfo));
		}
		playlist.addPlaylistEntrys(entries);
		return playlist;
	}

	private PlaylistEntry buildPlaylistEntry(StoreBean storeInfo)
	{
		PlaylistEntry entry = new PlaylistEntry();
		Track track = new Track();
		BaseMusic baseMusic = storeInfo.getMusic();
		track.setId(baseMusic.getMusicId());
		track.setName(baseMusic.getMusicName());
		// Plays the downloaded file if there is one, otherwise the proxy URL; the original URL is
		// kept separately in originalStream.
		String localPath = FavoriteManager.getInstance().getIsReadyDownload(baseMusic.getMusicUrl());
		if (localPath != null)
		{
			track.setStream(localPath);
		}
		else
		{
			track.setStream(cacheProxyHelper.getProxyUrl(baseMusic.getMusicUrl()));
		}
		track.setOriginalStream(storeInfo.getMusic().getMusicUrl());

		track.setUrl(baseMusic.getAlbumUrl());
		track.setSinger(baseMusic.getSinger());
		entry.setTrack(track);
		Sharer sharer = new Sharer();
		sharer.setSharerName(storeInfo.getSharerName());
		sharer.setShareId(baseMusic.getShareId());
		sharer.setInfectId(storeInfo.getInfectId());
		// Only a star value of 1 counts as stored.
		sharer.setIsStored(storeInfo.getStar() == 1);
		sharer.setIsInfected(storeInfo.isInfected());
		entry.setSharer(sharer);
		return entry;
	}

	/**
	 * OnNext and OnPrev move the highlight. Before the service connects there is nothing to move;
	 * onServiceConnected then marks the current row.
	 */
	public void onEventMainThread(PlaylistEvent event)
	{
		switch (event.getState())
		{
			case OnNext:
			case OnPrev:
				if (playerService == null)
				{
					break;
				}
				if (playerService.getPlaylist().getPlayMode() == IPlaylist.PlayMode.Random)
				{
					// Stops at the first matching row; if none matches, the highlight stays where
					// it was.
					for (int i = 0; i < entrys.size(); i++)
					{
						if (entrys.get(i).getTrack().getId() == playerService.getCurrentEntry().getTrack().getId())
						{
							randomPosition = i;
							adapter.setPlayPosition(randomPosition);
							break;
						}
					}
				}
				else
				{
					normalPosition = playerService.getPosition();
					adapter.setPlayPosition(normalPosition);
				}
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the bind in onCreate, so the connection lasts for the whole life of the
		// screen.
		unbindService(serviceConnection);
	}

	/**
	 * Takes all behavior from BasePlaylist and only reports the MyFavorite list type.
	 */
	private class SharePlaylist extends BasePlaylist
	{

		@Override
		public IPlaylist.ListType getListType()
		{
			return IPlaylist.ListType.MyFavorite;
		}
	}
}
