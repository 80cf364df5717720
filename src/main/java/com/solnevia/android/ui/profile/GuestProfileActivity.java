/*
 * Shows another user's profile as one scrolling list: a header with their name, fan and follow
 * counts, avatar, blurred background, follow toggle and a play-all button, followed by their
 * shares in pages of 10. onCreate finds and wires the views, asks for the first page, binds
 * PlayerService and asks for the profile. Network replies come back through RequestApi listeners
 * and are applied via runOnUiThread. Scrolling fades in an opaque top bar and, when the list comes
 * to rest on its last row, fetches the next page. Play state is held in sharePosition,
 * isPlayingRadio and the bound playerService, and is kept in step by PlayEvent messages received
 * between onStart and onStop.
 */
package com.solnevia.android.ui.profile;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.BaseMusic;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ProfileShareBean;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.player.MusicPlayActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GuestProfileActivity extends MiaActivity implements View.OnClickListener, MyShareAdapter.OnShareClickListener {
    private FrameLayout header;
    private ImageView profileBackground, userIcon, entryPlay, entryPlaying, back, profilePlay;
    private TextView userName, userFans, userFollow, noneShare, profileRadio, profilePage;
    private ToggleButton followToggle;
    private ListView shareList;
    private View mHeaderView, mFooterView, divider;
    private MyShareAdapter shareAdapter;
    private PlayerService playerService;
    private IPlaylist playlist;
    /**
     * 1-based number of the last page asked for; getShareInformation resets it to 1 and loadMore
     * raises it by one per request.
     */
    private int currentShareIndex = 1;
    /**
     * Filled from the profile reply; fansCount also moves by one on each successful follow or
     * unfollow, and both counts are passed to MyFriendsActivity.
     */
    private int fansCount = 0, followCount = 0;
    private int userId;
    /**
     * Same list instance the adapter is built with, so pages appended here show up after
     * notifyDataSetChanged or setData.
     */
    private List<ProfileShareBean> shareData = new ArrayList<>();
    private ServiceConnection serviceConnection;
    private CacheProxyHelper cacheProxyHelper = CacheProxyHelper.getInstance();
    private LinearLayout radioPlay;
    /**
     * isWhite records which icon set the top bar shows, so icons are swapped only when alpha
     * crosses 0.5 rather than on every scroll event; isPlayingRadio flips with each tap on the
     * play-all button.
     */
    private boolean nothingToLoad = false, isWhite = true, isPlayingRadio = false;
    /**
     * Adapter position of the share now playing on its own, or -1 for none.
     */
    private int sharePosition = -1;
    private AnimationDrawable animationDrawable;


    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Paging stops for good once a short page has set nothingToLoad, and starts only
                // after the first page has made the adapter.
                if (!nothingToLoad && shareAdapter != null)
                    if (shareList.getLastVisiblePosition() == shareList.getAdapter().getCount() - 1) {
                        loadMore();
                    }

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With a 400 px header and the first row's top at -150, scrollY is 150 and alpha 150 /
            // 200 = 0.75, so the bar switches to dark icons; at top -100 alpha is exactly 0.5 and
            // stays white.
            float scrollY = getScrollY();
            float alpha = getAlpha(scrollY);
            profilePage.setAlpha(alpha);
            if (alpha > 0.5) {
                if (isWhite) {
                    entryPlay.setImageResource(R.drawable.play_entry1);
                    back.setImageResource(R.drawable.btn_back);
                    profilePage.setTextColor(Color.BLACK);
                    // Each icon swap fades the entry button in from half to full opacity over one
                    // second.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryPlay, "alpha", 0.5f, 1.0f);
                    animator.setDuration(1000);
                    animator.start();
                }
                isWhite = false;
            } else {
                if (!isWhite) {
                    entryPlay.setImageResource(R.drawable.play_entry);
                    back.setImageResource(R.drawable.profile_back);
                    profilePage.setTextColor(Color.WHITE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryPlay, "alpha", 0.5f, 1.0f);
                    animator.setDuration(1000);
                    animator.start();
                }
                isWhite = true;
            }
            // The divider shows only once the bar is all but fully opaque, within 0.03 of alpha 1.
            if (Math.abs(alpha - 1.0f) < 0.03)
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.GONE);
            // Alpha 0..1 scales to 0..255 for the white bar; getScrollY caps scrollY, so alpha
            // never exceeds 1.
            header.setBackgroundColor(Color.argb((int) (alpha * 255), 255, 255, 255));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_profile);
        // Falls back to 0 when the caller passes no "userid" extra.
        userId = getIntent().getIntExtra("userid", 0);
        initViews();
        configViews();
        // The share request is made before the service is bound; whichever reply arrives first is
        // handled on its own.
        getShareInformation();
        initPlayerService();
        getUserInfo();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means PlayEvents reach onEventMainThread
        // only while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Right after onCreate the binding may not have connected yet; playerService is then null
        // and the idle entry button shows.
        showWhichEntry();
        // Each return to the foreground resets the single-share and radio play state. Playback
        // may have changed in another screen meanwhile.
        sharePosition = -1;
        isPlayingRadio = false;
        profilePlay.setImageResource(R.drawable.play);
        if (shareAdapter != null) {
            shareAdapter.setPlayPosition(sharePosition);
            shareAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * playerService stays null until onServiceConnected runs; BIND_AUTO_CREATE starts the service
     * if needed.
     */
    private void initPlayerService() {
        if (playerService == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    playerService = ((PlayerService.LocalBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Profile widgets live in the inflated list header, not the activity layout, so they are
     * looked up through mHeaderView; inflating with shareList as parent but not attaching gives
     * them list layout params.
     */
    private void initViews() {
        header = (FrameLayout) findViewById(R.id.guest_profile_header);
        entryPlay = (ImageView) findViewById(R.id.guest_play_entry);
        noneShare = (TextView) findViewById(R.id.guest_none_share);
        entryPlaying = (ImageView) findViewById(R.id.guest_profile_playing_entry);
        back = (ImageView) findViewById(R.id.guest_profile_back);
        divider = findViewById(R.id.guest_divider);
        profilePage = (TextView) findViewById(R.id.guest_profile_page);
        shareList = (ListView) findViewById(R.id.share_list);
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.guest_profile_header, shareList, false);
        mFooterView = getLayoutInflater().inflate(R.layout.search_list_footer, shareList, false);
        userName = (TextView) mHeaderView.findViewById(R.id.guest_profile_name);
        userIcon = (ImageView) mHeaderView.findViewById(R.id.guest_profile_icon);
        followToggle = (ToggleButton) mHeaderView.findViewById(R.id.guest_follow_toggle);
        userFans = (TextView) mHeaderView.findViewById(R.id.guest_profile_fans);
        userFollow = (TextView) mHeaderView.findViewById(R.id.guest_profile_follow);
        profileBackground = (ImageView) mHeaderView.findViewById(R.id.guest_profile_background);
        profileRadio = (TextView) mHeaderView.findViewById(R.id.guest_profile_radio);
        radioPlay = (LinearLayout) mHeaderView.findViewById(R.id.guest_radio_play);
        profilePlay = (ImageView) mHeaderView.findViewById(R.id.guest_profile_play);

    }

    private void configViews() {
        // Header and footer are added while shareAdapter is still null; the list shows only them
        // until the first page builds the adapter.
        shareList.addHeaderView(mHeaderView);
        shareList.addFooterView(mFooterView);
        shareList.setOnScrollListener(mScrollListener);
        shareList.setAdapter(shareAdapter);
        followToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isPressed is true only for a user tap, so the setChecked calls in getUserInfo
                // and in the rollbacks below do not send follow requests.
                if (buttonView.isPressed()) {
                    if (UserManager.getInstance().isLogin()) {
                        RequestApi.follow(isChecked, String.valueOf(userId), new RequestApi.ResponseListener() {
                            @Override
                            public void onSuccess(String response) {
                                // The count is adjusted locally rather than refetched; onSuccess
                                // may run off the UI thread, so only the text update is posted.
                                if (isChecked) {
                                    fansCount++;
                                } else {
                                    fansCount--;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        userFans.setText(String.valueOf(fansCount));
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int errCode, String errMsg) {
                                // The toggle goes back to the state the server still has.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        followToggle.setChecked(!isChecked);
                                    }
                                });
                            }
                        });
                    } else {
                        // A guest cannot follow: the login screen opens and the toggle is put back
                        // to its previous state.
                        startActivity(new Intent().setClass(GuestProfileActivity.this, LoginOrRegisterActivity.class));
                        buttonView.setChecked(!isChecked);
                    }
                }
            }
        });
        back.setOnClickListener(this);
        userFans.setOnClickListener(this);
        userFollow.setOnClickListener(this);
        entryPlay.setOnClickListener(this);
        entryPlaying.setOnClickListener(this);
        radioPlay.setOnClickListener(this);
    }

    /**
     * The playing entry's background animation runs while the service reports playback; otherwise
     * it is stopped and the static entry is shown.
     */
    private void showWhichEntry() {
        if (playerService != null && playerService.isPlaying()) {
            entryPlay.setVisibility(View.GONE);
            entryPlaying.setVisibility(View.VISIBLE);
            animationDrawable = (AnimationDrawable) entryPlaying.getBackground();
            if (animationDrawable != null)
                animationDrawable.start();
        } else {
            if (animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            entryPlaying.setVisibility(View.GONE);
            entryPlay.setVisibility(View.VISIBLE);
        }
    }


    private void getUserInfo() {
        RequestApi.getUserInfo(userId, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                // Parsed on the listener's thread; only the view updates are posted to the UI
                // thread.
                final ResultBeans.SProfile profile = gson.fromJson(response, ResultBeans.SProfile.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (profile != null) {
                            // Uses the first entry of the info list; fansCnt and followCnt are
                            // numeric strings turned into ints.
                            ResultBeans.SProfileItem profileItem = profile.v.info.get(0);
                            fansCount = Integer.valueOf(profileItem.fansCnt);
                            followCount = Integer.valueOf(profileItem.followCnt);
                            userFans.setText(String.valueOf(fansCount));
                            userFollow.setText(String.valueOf(followCount));
                            userName.setText(profileItem.nick);
                            profileRadio.setText(getResources().getString(R.string.user_radio, profileItem.nick));
                            profilePage.setText(profileItem.nick);
                            // On one's own profile the follow toggle is hidden rather than set.
                            if (UserManager.getInstance().getUserId() == userId) {
                                followToggle.setVisibility(View.GONE);
                            } else {
                                if (profileItem.follow == 0) {
                                    followToggle.setChecked(false);
                                } else {
                                    followToggle.setChecked(true);
                                }
                            }
                            // Once the avatar bitmap loads, a copy blurred with radius 16 becomes
                            // the header background.
                            ImageLoader.getInstance().displayImage(profileItem.uimg, userIcon, Constants.options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        Bitmap blurBitmap = MyUtils.fastBlur(GuestProfileActivity.this, loadedImage, 16);
                                        profileBackground.setImageBitmap(blurBitmap);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailed(int errCode, String errMsg) {

            }
        });
    }

    private void getShareInformation() {
        // Always restarts at page 1 with a page size of 10.
        currentShareIndex = 1;
        RequestApi.getShareList(userId, currentShareIndex, 10, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                final ResultBeans.SNewShared data = gson.fromJson(response, ResultBeans.SNewShared.class);
                if (data != null) {
                    // This first page is appended on the listener's thread before the UI work is
                    // posted, unlike loadMore.
                    shareData.addAll(Translation.createShareInfo(data.v.info));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            // The first successful reply creates the adapter and registers this
                            // activity for its share callbacks; later replies hand over the same
                            // list again.
                            if (shareAdapter == null) {
                                shareAdapter = new MyShareAdapter(GuestProfileActivity.this, shareData, false);
                                shareList.setAdapter(shareAdapter);
                                shareAdapter.setListener(GuestProfileActivity.this);
                            } else {
                                shareAdapter.setData(shareData);
                            }
                            // With no shares the play-all row is hidden and the empty notice
                            // shown.
                            if (shareData.size() == 0){
                                radioPlay.setVisibility(View.GONE);
                                noneShare.setVisibility(View.VISIBLE);
                            } else {
                                radioPlay.setVisibility(View.VISIBLE);
                                noneShare.setVisibility(View.GONE);
                            }
                            // Fewer than 10 items means there is no second page, so the loading
                            // footer goes; nothingToLoad is left unchanged here.
                            if (shareData.size() < 10)
                                shareList.removeFooterView(mFooterView);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int errCode, String errMsg) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guest_profile_back:
                finish();
                break;
            case R.id.guest_play_entry:
                // With no playlist in the service, the player still opens if a last position of 0
                // or more is stored in Hawk under that key.
                if (playerService.getPlaylist() != null) {
                    Intent musicPlayIntent = new Intent(this, MusicPlayActivity.class);
                    startActivity(musicPlayIntent);
                    overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
                } else {
                    int position = Hawk.get("com.solnevia.music.ui.LATEST_POSITION", -1);
                    if (position >= 0) {
                        Intent musicPlayIntent = new Intent(this, MusicPlayActivity.class);
                        startActivity(musicPlayIntent);
                        overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
                    }
                }
                break;
            case R.id.guest_profile_playing_entry:
                Intent musicPlayIntent = new Intent(this, MusicPlayActivity.class);
                startActivity(musicPlayIntent);
                overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
                break;
            case R.id.guest_radio_play:
                // Play-all builds a playlist from every share loaded so far and starts at its
                // first track; with no shares nothing is sent to the service, but the icon still
                // turns to pause.
                if (!isPlayingRadio) {
                    isPlayingRadio = true;
                    playlist = buildSharePlaylist(shareData);
                    if (playlist.getTotalSize() > 0) {
                        playerService.setPlaylist(playlist);
                        playerService.setPosition(0);
                        playerService.play();
                    }
                    profilePlay.setImageResource(R.drawable.pause);
                } else {
                    isPlayingRadio = false;
                    profilePlay.setImageResource(R.drawable.play);
                    playerService.stop();
                }
                break;
            // Both friend-list links pass the same extras and differ only in type, and isHost
            // false marks the list as someone else's.
            case R.id.guest_profile_fans:
                Intent fansIntent = new Intent(this, MyFriendsActivity.class);
                fansIntent.putExtra("type", MyFriendsActivity.FROM_FANS);
                fansIntent.putExtra("fansCount", fansCount);
                fansIntent.putExtra("followCount", followCount);
                fansIntent.putExtra("userId", userId);
                fansIntent.putExtra("isHost", false);
                startActivity(fansIntent);
                break;
            case R.id.guest_profile_follow:
                Intent followIntent = new Intent(this, MyFriendsActivity.class);
                followIntent.putExtra("type", MyFriendsActivity.FROM_FOLLOW);
                followIntent.putExtra("fansCount", fansCount);
                followIntent.putExtra("followCount", followCount);
                followIntent.putExtra("userId", userId);
                followIntent.putExtra("isHost", false);
                startActivity(followIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteClicked(int sharedId) {
        //do nothing
    }

    public void onEventMainThread(PlayEvent event) {
        // On track end, the row's toggle is unchecked if still on screen: the list child index is
        // sharePosition + 1 (the header) minus the first visible position, e.g. share 3 with first
        // visible 2 gives child 2; an off-screen row yields null and is skipped.
        if (event.getState() == PlayEvent.PlayState.OnFinish) {
            View v = null;
            if (sharePosition != -1) {
                v = shareList.getChildAt(sharePosition - shareList.getFirstVisiblePosition() + 1);
            }
            if (v != null) {
                ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.play_music);
                toggleButton.setChecked(false);
            }
            sharePosition = -1;
            if (playerService != null)
                playerService.stop();
            if (shareAdapter != null)
                shareAdapter.setPlayPosition(sharePosition);
        }
        // Runs for every PlayEvent, so the entry button follows play state whatever the event.
        showWhichEntry();
    }

    @Override
    public void onPlayClicked(final ProfileShareBean item, boolean isChecked, int position) {
        // Checking a row replaces the service playlist with a one-track playlist for that share.
        if (isChecked) {
            playlist = buildSharePlaylist(item);
            playerService.setPlaylist(playlist);
            playerService.setPosition(0);
            playerService.play();
            View v = null;
            if (sharePosition != -1) {
                v = shareList.getChildAt(sharePosition - shareList.getFirstVisiblePosition() + 1);
            }
            // sharePosition names the new row before the old toggle is unchecked; if that uncheck
            // calls back here with checked false, the position no longer matches, so the new track
            // is not stopped.
            sharePosition = position;
            if (v != null) {
                ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.play_music);
                toggleButton.setChecked(false);
            }
        } else {
            // Unchecking a row that is not the one playing changes nothing.
            if (sharePosition == position) {
                sharePosition = -1;
                playerService.stop();
            }
        }
        // The adapter is told which row is playing so recycled rows draw the right toggle state.
        shareAdapter.setPlayPosition(sharePosition);
    }

    private IPlaylist buildSharePlaylist(final ProfileShareBean item) {
        IPlaylist playlist = new SharePlaylist();
        List<PlaylistEntry> entrys = new LinkedList<PlaylistEntry>();
        entrys.add(buildPlaylistEntry(item));
        playlist.addPlaylistEntrys(entrys);

        return playlist;
    }

    /**
     * Covers only the pages loaded so far, in list order.
     */
    private IPlaylist buildSharePlaylist(final List<ProfileShareBean> items) {
        IPlaylist playlist = new SharePlaylist();
        List<PlaylistEntry> entrys = new LinkedList<PlaylistEntry>();
        for (ProfileShareBean bean : items) {
            entrys.add(buildPlaylistEntry(bean));
        }
        playlist.addPlaylistEntrys(entrys);
        return playlist;
    }


    private PlaylistEntry buildPlaylistEntry(final ProfileShareBean item) {
        PlaylistEntry entry = new PlaylistEntry();
        Track track = new Track();
        BaseMusic music = item.getMusic();
        track.setId(music.getMusicId());
        track.setName(music.getMusicName());
        // A finished download is played from its local path; otherwise the stream goes through the
        // cache proxy, while the original URL is kept separately.
        String localMusicPath = FavoriteManager.getInstance().getIsReadyDownload(music.getMusicUrl());
        if (localMusicPath != null){
            track.setStream(localMusicPath);
        } else {
            track.setStream(cacheProxyHelper.getProxyUrl(music.getMusicUrl()));
        }
        track.setOriginalStream(item.getMusic().getMusicUrl());
        track.setUrl(music.getAlbumUrl());
        track.setSinger(music.getSinger());
        entry.setTrack(track);
        Sharer sharer = new Sharer();
        sharer.setSharerName(item.getSharerName());
        sharer.setShareId(music.getShareId());
        sharer.setInfectId(item.getInfectId());
        // A star value of exactly 1 marks the share as stored; any other value means not stored.
        sharer.setIsStored(item.getStar() == 1);
        sharer.setIsInfected(item.isInfected());
        sharer.setLocation(item.getLocation());
        sharer.setShareContent(item.getShareContent());
        sharer.setShareTime(item.getShareTime());
        sharer.setUserId(item.getUserId());
        entry.setSharer(sharer);
        return entry;
    }

    /**
     * The snackbar is anchored to the top bar and sized with the SNACK_HEIGHT constant converted
     * from dp.
     */
    private void showTip(String msg) {
        MyUtils.showSnackBar(GuestProfileActivity.this, msg, getResources().getString(R.string.snack_before_color), getResources().getString(R.string.snack_after_color), 0, LocalDisplay.dp2px(Constants.SNACK_HEIGHT), header);
    }

    @Override
    public void onStoreClicked(final CompoundButton buttonView, final ProfileShareBean item, final boolean isChecked) {
        // Checked adds the share to favourites and unchecked removes it; either way the server
        // reply, or its error message, is shown as a tip.
        if (UserManager.getInstance().isLogin()) {
            if (isChecked) {
                RequestApi.addFavoriteMusic(item.getMusic().getShareId(), new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        showTip("收藏成功");
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        showTip(errMsg);
                    }
                });
            } else {
                RequestApi.deleteFavoriteMusic(String.valueOf(item.getMusic().getShareId()), item.getMusic().getMusicUrl(), new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        showTip("取消收藏成功");
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        showTip(errMsg);
                    }
                });
            }
        } else {
            // A guest is sent to login and the store toggle is reverted.
            startActivity(new Intent().setClass(GuestProfileActivity.this, LoginOrRegisterActivity.class));
            buttonView.setChecked(!isChecked);
        }
    }

    @Override
    public void onShareItemClicked(ProfileShareBean item) {
        // Copies the share's music and social fields into one MusicDetailInfo carried as an intent
        // extra to the detail screen.
        MusicDetailInfo detail = new MusicDetailInfo();
        detail.music = item.getMusic();
        detail.social.shareId = item.getMusic().getShareId();
        detail.social.infectId = item.getInfectId();
        detail.social.shareComment = item.getShareContent();
        detail.social.sharer.setNickname(item.getSharerName());
        detail.social.time = item.getShareTime();
        detail.social.location = item.getLocation();
        detail.social.sharer.setId(item.getUserId());
        Intent intent = new Intent(this, MusicDetailActivity.class);
        intent.putExtra("MusicDetailInfo", detail);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, 0);
    }

    //获得Scrolly
    public float getScrollY() {
        // Returns how far the header has scrolled, capped at half its height; once the header
        // leaves the list (first visible > 0) it returns the cap. With a 401 px header, integer
        // division makes the cap 200.
        View c = shareList.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = shareList.getFirstVisiblePosition();
        int top = c.getTop();
        float headerHeight = 0;
        if (firstVisiblePosition > 0) {
            headerHeight = mHeaderView.getHeight() / 2;
        } else {
            headerHeight = -top;
        }

        if (headerHeight > mHeaderView.getHeight() / 2)
            headerHeight = mHeaderView.getHeight() / 2;

        return headerHeight;
    }

    //获得alpha值
    public float getAlpha(float scrollY) {
        // Before layout the header height is 0; returning 0 avoids dividing by zero.
        if (mHeaderView.getHeight() == 0)
            return 0;
        // Same halved height as getScrollY, so alpha runs from 0 to 1 over the first half of the
        // header.
        return scrollY / ((float) (mHeaderView.getHeight() / 2));
    }

    private void loadMore() {
        // The page number is raised before the request; onFailed lowers it again.
        currentShareIndex++;
        RequestApi.getShareList(userId, currentShareIndex, 10, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                final ResultBeans.SNewShared data = gson.fromJson(response, ResultBeans.SNewShared.class);
                // Counted from the raw reply before conversion; a null parse counts as 0 and so
                // ends paging.
                final int size = data != null ? data.v.info.size() : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // shareData is appended on the UI thread, right before the adapter is told.
                        if (data != null) {
                            shareData.addAll(Translation.createShareInfo(data.v.info));
                        }
                        // The adapter shares shareData, so a notify is enough to show the new
                        // rows.
                        shareAdapter.notifyDataSetChanged();
                        // A page shorter than 10 is the last: the footer goes and the scroll
                        // listener stops paging.
                        if (size < 10) {
                            shareList.removeFooterView(mFooterView);
                            nothingToLoad = true;
                        }
                    }
                });
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // The page was not fetched, so the next loadMore asks for it again.
                currentShareIndex--;
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in initPlayerService; the field is cleared so nothing uses the
        // service afterwards.
        unbindService(serviceConnection);
        playerService = null;
    }

    /**
     * Tags playlists built here with the MyShare list type; all other behaviour comes from
     * BasePlaylist.
     */
    private class SharePlaylist extends BasePlaylist {
        @Override
        public IPlaylist.ListType getListType() {
            return IPlaylist.ListType.MyShare;
        }
    }
}
