/*
 * Shows the user's favorite songs as a list, reloading it from FavoriteManager on resume and on
 * each FavoriteEvent, with a header giving favorite and download counts or, when empty, a
 * placeholder message. Tapping a row or random play turns the list into a playlist and hands it to
 * the PlayerService that the host activity supplies. The index of the playing row is kept in
 * storePosition, visible rows are recolored to match, and the adapter is told. PlayEvents update
 * that index only while a favorites playlist is loaded. Header buttons open the player, the
 * multi-select editor or the share screen.
 */
package com.solnevia.android.ui.store;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevia.android.R;
import com.solnevia.android.bean.BaseMusic;
import com.solnevia.android.bean.StoreBean;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.event.DownloadDoneEvent;
import com.solnevia.android.event.FavoriteEvent;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.player.MusicPlayActivity;
import com.solnevia.android.ui.share.ShareMusicActivity;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Also serves as the adapter's listener for per-row delete and share clicks.
 */
public class MyStoreFragment extends Fragment implements MyStoreAdapter.OnStoreClickListener{

    private ListView storeList;
    private TextView multiPick;
    private ImageView entryPlay, entryPlaying;
    private TextView randomPlay, downloadTextView, noneStore;
    private AnimationDrawable animationDrawable;
    private LinearLayout handleParent;
    private MyStoreAdapter storeAdapter;
    /**
     * Null until onActivityCreated; the click handlers and the PlayEvent handler use it without a
     * null check, while showWhichEntry does check.
     */
    private PlayerService playerService;
    private IPlaylist playlist;
    private FavoriteManager favoriteManager = FavoriteManager.getInstance();
    private CacheProxyHelper cacheProxyHelper = CacheProxyHelper.getInstance();
    /**
     * The adapter holds this same list instance, so it is always cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old rows.
     */
    private List<StoreBean> storeData = new LinkedList<>();
    /**
     * Row index into storeData of the song shown as playing, or -1 when no row is marked.
     */
    private int storePosition = -1;
    private int downloadCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the onEventMainThread handlers
        // below receive events only between those two calls, and a new view registers again.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_my_store, container, false);
        initViews(view);
        configViews();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host activity implements
        // PlayerServiceDelegate.
        playerService = ((PlayerServiceDelegate)getActivity()).getPlayerService();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // storeAdapter is created by configViews in onCreateView, so it is normally set by the
        // time onResume runs.
        if(storeAdapter != null) {
            storeData.clear();
            storeData.addAll(Translation.createStoreInfo(favoriteManager.getFavoriteList()));
            storeAdapter.notifyDataSetChanged();
        }
        // With no favorites, the control bar is hidden and only the empty-state text is shown.
        if(storeData.size() == 0) {
            handleParent.setVisibility(View.GONE);
            noneStore.setVisibility(View.VISIBLE);
        }
        else {
            handleParent.setVisibility(View.VISIBLE);
            noneStore.setVisibility(View.GONE);
        }
        downloadCount = favoriteManager.getDownloadCount();
        // The format string takes two numbers, the favorite count then the downloaded count, for
        // example 12 favorites of which 3 are downloaded.
        downloadTextView.setText(getResources().getString(R.string.download_count, storeData.size(), downloadCount));
        // Refreshes the play/playing icon, since playback may have changed while the fragment was
        // paused.
        showWhichEntry();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {
        storeList = (ListView)view.findViewById(R.id.store_list);
        multiPick = (TextView)view.findViewById(R.id.multi_pick);
        entryPlay = (ImageView)view.findViewById(R.id.store_play_entry);
        entryPlaying = (ImageView)view.findViewById(R.id.store_playing_entry);
        randomPlay = (TextView)view.findViewById(R.id.random_play);
        downloadTextView = (TextView)view.findViewById(R.id.download_count);
        noneStore = (TextView)view.findViewById(R.id.none_store);
        handleParent = (LinearLayout)view.findViewById(R.id.handle_parent);
    }

    private void configViews() {
        // The adapter also receives FavoriteManager's download-state map to draw each row's
        // download status.
        storeAdapter = new MyStoreAdapter(getActivity(), storeData, favoriteManager.getDownloadStates());
        storeAdapter.setListener(this);
        storeList.setAdapter(storeAdapter);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new playlist is built from storeData on each tap, in the same order as the
                // rows, so the tapped row position can be used directly as the playlist index.
                playlist = buildStorePlaylist(storeData);
                playerService.setPlaylist(playlist);
                playerService.setPosition(position);
                playerService.play();
                setPlayState(position);
            }
        });

        multiPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditStoreMusicsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
            }
        });

        entryPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player if the service already has a playlist; otherwise only when Hawk
                // holds a saved last position of 0 or more. Hawk returns -1 when the key is
                // missing, so nothing opens in that case.
                if(playerService.getPlaylist() != null){
                    Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                    startActivity(musicPlayIntent);
                    getActivity().overridePendingTransition(R.anim.activity_in_to_bottom,R.anim.activity_do_nothing);
                }else {
                    int position = Hawk.get("com.solnevia.music.ui.LATEST_POSITION", -1);
                    if(position >= 0){
                        Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                        startActivity(musicPlayIntent);
                        getActivity().overridePendingTransition(R.anim.activity_in_to_bottom,R.anim.activity_do_nothing);
                    }
                }
            }
        });

        entryPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent musicPlayIntent = new Intent(getActivity(),MusicPlayActivity.class);
                startActivity(musicPlayIntent);
                getActivity().overridePendingTransition(R.anim.activity_in_to_bottom,R.anim.activity_do_nothing);
            }
        });

        randomPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on a copy so that storeData, and therefore the adapter rows, keep their
                // order. setPlayState is not called here, so highlighting the row is left to the
                // PlayEvent OnStart handler.
                List<StoreBean> randomData = new LinkedList<>();
                randomData.addAll(storeData);
                Collections.shuffle(randomData);
                playlist = buildStorePlaylist(randomData);
                playlist.setPlayMode(IPlaylist.PlayMode.Random);
                playerService.setPlaylist(playlist);
                // Position 0 of the shuffled copy, which can be any row of the list.
                playerService.setPosition(0);
                playerService.play();
            }
        });
    }

    /**
     * Swaps between the idle icon and the animated playing icon. The animation is entryPlaying's
     * background and is kept in a field so it can be stopped after playback ends.
     */
    private void showWhichEntry() {
        if(playerService != null && playerService.isPlaying()) {
            entryPlay.setVisibility(View.GONE);
            entryPlaying.setVisibility(View.VISIBLE);
            animationDrawable = (AnimationDrawable) entryPlaying.getBackground();
            if(animationDrawable != null) {
                animationDrawable.start();
            }
        }
        else {
            if(animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            entryPlaying.setVisibility(View.GONE);
            entryPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entries are added in the order of items, so for storeData a playlist index equals a row
     * index. StorePlaylist reports ListType.MyFavorite, which is what the PlayEvent handler
     * checks.
     */
    private IPlaylist buildStorePlaylist(List<StoreBean> items) {
        IPlaylist playlist = new StorePlaylist();
        List<PlaylistEntry> entrys = new LinkedList<>();
        for(StoreBean item : items) {
            entrys.add(buildPlaylistEntry(item));
        }
        playlist.addPlaylistEntrys(entrys);
        return playlist;
    }

    private PlaylistEntry buildPlaylistEntry(StoreBean item) {
        PlaylistEntry entry = new PlaylistEntry();
        Track track = new Track();
        BaseMusic music = item.getMusic();
        track.setId(music.getMusicId());
        track.setName(music.getMusicName());
        // A non-null result is the path of a downloaded file, which is played directly; otherwise
        // the song streams through the cache proxy URL.
        String localMusicPath = FavoriteManager.getInstance().getIsReadyDownload(music.getMusicUrl());
        if(localMusicPath != null) {
            track.setStream(localMusicPath);
        }
        else {
            track.setStream(cacheProxyHelper.getProxyUrl(music.getMusicUrl()));
        }
        // The unproxied URL is kept separately from the stream that is actually played.
        track.setOriginalStream(item.getMusic().getMusicUrl());
        track.setUrl(music.getAlbumUrl());
        track.setSinger(music.getSinger());
        entry.setTrack(track);
        Sharer sharer = new Sharer();
        sharer.setSharerName(item.getSharerName());
        sharer.setShareId(music.getShareId());
        sharer.setInfectId(item.getInfectId());
        // Marked as stored only when star is exactly 1.
        sharer.setIsStored(item.getStar() == 1);
        sharer.setIsInfected(item.isInfected());
        sharer.setLocation(item.getLocation());
        sharer.setShareContent(item.getShareContent());
        sharer.setShareTime(item.getShareTime());
        sharer.setUserId(item.getUserId());
        entry.setSharer(sharer);
        return entry;
    }

    @Override
    public void onDeleteClick(String id, String fileName) {
        // Read when delete is tapped, before the request is sent, so onSuccess decrements by the
        // state the song had at that moment.
        final boolean downloaded = Boolean.TRUE.equals(favoriteManager.getDownloadStates().get(fileName));
        RequestApi.deleteFavoriteMusic(id, fileName, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the fragment has left its activity; then nothing
                // is updated. Otherwise the text view is touched only on the UI thread.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is decremented locally, for a downloaded song only,
                            // instead of asking FavoriteManager again.
                            if (downloaded) {
                                downloadCount--;
                            }
                            downloadTextView.setText(getResources().getString(R.string.download_count, storeData.size(), downloadCount));
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {

            }
        });
    }

    @Override
    public void onShareClick(BaseMusic music) {
        // Sends the song's fields to the share screen as extras, with type 0 and searchResult set
        // to true.
        Intent intent = new Intent(getActivity(), ShareMusicActivity.class);
        intent.putExtra("searchResult",true);
        intent.putExtra("singerName", music.getMusicName()).putExtra("ssinger", music.getSinger())
                .putExtra("sid", music.getMusicId()).putExtra("type", 0)
                .putExtra("coverUrl", music.getAlbumUrl()).putExtra("musicUrl",music.getMusicUrl());
        startActivity(intent);
    }

    public void onEventMainThread(PlayEvent event){
        // Reacts only to a favorites playlist; events from other playlists just refresh the entry
        // icon below.
        if(playerService.getPlaylist().getListType() == IPlaylist.ListType.MyFavorite) {
            switch (event.getState()) {
                case OnStart:
                    // Rows are matched by shareId rather than by playlist index, because a
                    // random-play playlist is shuffled. For example, if playlist index 0 holds the
                    // song in row 4, the loop finds row 4 and highlights it.
                    int shareId = playerService.getCurrentEntry().getSharer().getShareId();
                    int i;
                    for (i = 0; i < storeData.size(); i++) {
                        if (storeData.get(i).getMusic().getShareId() == shareId) {
                            setPlayState(i);
                            break;
                        }
                    }
                    // the playing entry is no longer in the favorite list
                    if (i == storeData.size()) {
                        setDefaultState(storePosition);
                        storePosition = -1;
                        storeAdapter.setPlayPosition(storePosition);
                    }
                    break;
                // When playback finishes, the highlight is removed and no row stays marked.
                case OnFinish:
                    setDefaultState(storePosition);
                    storePosition = -1;
                    storeAdapter.setPlayPosition(storePosition);
                    break;
            }
        }
        // Runs for every PlayEvent, whatever playlist type it comes from.
        showWhichEntry();
    }

    /**
     * Re-reads the downloaded count from FavoriteManager and redraws the rows so their download
     * status matches.
     */
    public void onEventMainThread(DownloadDoneEvent event) {
        downloadCount = favoriteManager.getDownloadCount();
        downloadTextView.setText(getResources().getString(R.string.download_count, storeData.size(), downloadCount));
        storeAdapter.notifyDataSetChanged();
    }

    /**
     * Performs the same reload and visibility switch as onResume, in response to a change in the
     * favorites.
     */
    public void onEventMainThread(FavoriteEvent event) {
        storeData.clear();
        storeData.addAll(Translation.createStoreInfo(favoriteManager.getFavoriteList()));
        storeAdapter.notifyDataSetChanged();
        if(storeData.size() == 0) {
            handleParent.setVisibility(View.GONE);
            noneStore.setVisibility(View.VISIBLE);
        }
        else {
            handleParent.setVisibility(View.VISIBLE);
            noneStore.setVisibility(View.GONE);
        }
        downloadCount = favoriteManager.getDownloadCount();
        downloadTextView.setText(getResources().getString(R.string.download_count, storeData.size(), downloadCount));
    }

    /**
     * Resets the previous row's colors only when a different row starts playing, then highlights
     * the new one. The index is also handed to the adapter, since only rows on screen are
     * recolored here.
     */
    private void setPlayState(int currentPosition){
        if (storePosition != -1){
            if (storePosition != currentPosition){
                setDefaultState(storePosition);
            }
        }
        setPlayingState(currentPosition);
        storePosition = currentPosition;
        storeAdapter.setPlayPosition(storePosition);
    }

    private void setDefaultState(int position){
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted; row 10 with row 7 at the top becomes child 3. Off-screen rows and a position
        // of -1 give null and are skipped.
        View view = storeList.getChildAt(position - storeList.getFirstVisiblePosition());
        if(view != null) {
            TextView listNum = (TextView)view.findViewById(R.id.list_num);
            TextView musicName = (TextView)view.findViewById(R.id.store_music_name);
            TextView singerName = (TextView)view.findViewById(R.id.store_singer_name);
            listNum.setTextColor(getActivity().getResources().getColor(R.color.black_pure));
            musicName.setTextColor(getActivity().getResources().getColor(R.color.black_pure));
            singerName.setTextColor(getActivity().getResources().getColor(R.color.default_singer_color));
        }
    }

    /**
     * Maps the row to a visible child the same way as setDefaultState and applies the current-play
     * color to all three texts.
     */
    private void setPlayingState(int position){
        View view = storeList.getChildAt(position - storeList.getFirstVisiblePosition());
        if(view != null) {
            TextView listNum = (TextView)view.findViewById(R.id.list_num);
            TextView musicName = (TextView)view.findViewById(R.id.store_music_name);
            TextView singerName = (TextView)view.findViewById(R.id.store_singer_name);
            listNum.setTextColor(getActivity().getResources().getColor(R.color.current_play_color));
            musicName.setTextColor(getActivity().getResources().getColor(R.color.current_play_color));
            singerName.setTextColor(getActivity().getResources().getColor(R.color.current_play_color));
        }
    }

    /**
     * Plain BasePlaylist that only marks itself as a favorites list, so playback events can be
     * linked back to this screen.
     */
    private class StorePlaylist extends BasePlaylist {
         @Override
         public ListType getListType() {
             return ListType.MyFavorite;
         }
     }
}
