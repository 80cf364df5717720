/*
 * Shows the signed-in user's profile: a header with name, blurred avatar backdrop, fan and follow
 * counts, an unread-message entry and a button that plays every loaded share as one playlist,
 * above a paged list of the user's shares. onResume refetches page 1, the counts and the user
 * details, and an idle scroll that reaches the list's end fetches later pages through loadMore,
 * while onScroll fades the top bar in as the header scrolls away. Row callbacks from
 * MyShareAdapter play one share, star or unstar it, open its details or confirm its deletion; each
 * play builds a SharePlaylist of PlaylistEntry objects and hands it to the PlayerService taken
 * from the host activity. EventBus events, received between onStart and onStop, remove a deleted
 * share, reset the playing row when a track finishes and refresh the unread count, and network
 * replies reach the views through runOnUiThread only while the fragment still has an activity.
 */
package com.solnevia.android.ui.profile;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.solnevia.android.event.DeleteShareEvent;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.event.PushUnreadCountEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.player.MusicPlayActivity;
import com.solnevia.android.ui.settings.MessageCenterActivity;
import com.solnevia.android.ui.settings.SettingActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.solnevia.android.widget.sweetalert.SweetAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as both the click listener for the header and top-bar views and the row listener of
 * MyShareAdapter, so all user actions in this screen are handled here.
 */
public class MasterProfileFragment extends Fragment implements View
        .OnClickListener, MyShareAdapter.OnShareClickListener {

    /**
     * 1-based number of the last page requested; getShareInformation resets it to 1, loadMore
     * increments it before asking and its failure path steps it back.
     */
    private int currentShareIndex = 1;
    private ListView shareList;
    private View mHeaderView;
    private View mFooterView;
    private MyShareAdapter shareAdapter;
    private PlayerService playerService;
    private ImageView userIcon;
    private TextView userName;
    private TextView notifyCount;
    private TextView userFans;
    private TextView userFollow;
    private ImageView setting;
    private ImageView profileBackground;
    private LinearLayout messageLayout;
    private ImageView notifyIcon;
    private LinearLayout radioPlay;
    private ImageView profilePlay;
    private TextView profileRadio;
    private FrameLayout header;
    private View divider;
    private TextView profilePage;
    /**
     * Parsed from the profile reply and passed as extras to MyFriendsActivity; both stay 0 until
     * that reply arrives.
     */
    private int fansCount = 0;
    private int followCount = 0;

    /**
     * Data position of the row whose own play toggle is on, or -1. The list's child index for it
     * is this value minus the first visible position plus 1, the 1 being the header view.
     */
    private int sharePosition;
    /**
     * The one list the adapter is built with: a refresh clears and refills it, loadMore appends to
     * it.
     */
    private List<ProfileShareBean> shareData = new ArrayList<>();

    /**
     * Last playlist given to the player, either a single share or the whole loaded share list.
     */
    private IPlaylist playlist;

    private UserManager userManager = UserManager.getInstance();

    /**
     * Turns a remote music URL into a proxied one when no downloaded copy exists; see
     * buildPlaylistEntry.
     */
    private CacheProxyHelper cacheProxyHelper;

    /**
     * True while the top bar uses its white-text style; it flips only when alpha crosses 0.5, so
     * the fade animation runs once per crossing and not on every scroll event.
     */
    private boolean isWhite = true;
    /**
     * Set by loadMore once a page returns fewer than 10 items, and cleared by each refresh, to
     * stop further page requests.
     */
    private boolean nothingToLoad = false;
    /**
     * Whether the header play button last started the share playlist; onResume sets it back to
     * false.
     */
    private boolean isPlayingRadio = false;

    private ImageView entryPlay;
    private ImageView entryPlaying;
    private TextView noneShare;
    /**
     * Kept so showWhichEntry can stop the playing-entry animation when playback is no longer
     * active.
     */
    private AnimationDrawable animationDrawable;

    public MasterProfileFragment() {
        cacheProxyHelper = CacheProxyHelper.getInstance();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_profile,
                container, false);

        initViews(view);
        configViews();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement PlayerServiceDelegate or this cast throws
        // ClassCastException; the service is fetched here, after the views exist and before
        // onResume uses it.
        playerService = ((PlayerServiceDelegate) getActivity()).getPlayerService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop limit event delivery to the time the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume no row is marked as playing and the radio is off, its button showing play. The
        // share list is reloaded below and the row toggles are rebuilt from that state.
        sharePosition = -1;
        isPlayingRadio = false;
        profilePlay.setImageResource(R.drawable.play);
        getShareInformation();
        getFriendsInfo();
        initUserInformation();
        messageChange();
        showWhichEntry();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {
        entryPlay = (ImageView) view.findViewById(R.id.profile_play_entry);
        entryPlaying = (ImageView) view.findViewById(R.id.profile_playing_entry);
        noneShare = (TextView) view.findViewById(R.id.none_share);
        header = (FrameLayout) view.findViewById(R.id.profile_header);
        divider = view.findViewById(R.id.divider);
        profilePage = (TextView) view.findViewById(R.id.profile_page);
        shareList = (ListView) view.findViewById(R.id.share_list);
        // Header and footer are inflated against the list so they get list layout params, but are
        // not attached until configViews adds them.
        mHeaderView = getActivity().getLayoutInflater()
                                   .inflate(R.layout.master_profile_header, shareList, false);
        mFooterView = getActivity().getLayoutInflater()
                                   .inflate(R.layout.search_list_footer, shareList, false);

        userName = (TextView) mHeaderView.findViewById(R.id.user_name);
        userIcon = (ImageView) mHeaderView.findViewById(R.id.user_icon);
        setting = (ImageView) mHeaderView.findViewById(R.id.setting);
        userFans = (TextView) mHeaderView.findViewById(R.id.user_fans);
        userFollow = (TextView) mHeaderView.findViewById(R.id.user_follow);
        profileBackground = (ImageView) mHeaderView.findViewById(R.id.my_profile_background);
        messageLayout = (LinearLayout) mHeaderView.findViewById(R.id.message_layout);
        notifyIcon = (ImageView) mHeaderView.findViewById(R.id.notify_icon);
        notifyCount = (TextView) mHeaderView.findViewById(R.id.notify_count);
        radioPlay = (LinearLayout) mHeaderView.findViewById(R.id.radio_play);
        profilePlay = (ImageView) mHeaderView.findViewById(R.id.profile_play);
        profileRadio = (TextView) mHeaderView.findViewById(R.id.profile_radio);
    }

    private void configViews() {
        // Headers and footers are added before setAdapter, which older ListView versions require.
        // The header occupies list position 0, so data rows start at list position 1.
        shareList.addHeaderView(mHeaderView);
        shareList.addFooterView(mFooterView);

        shareList.setOnScrollListener(mScrollListener);
        // The first time the view is built shareAdapter is still null; the real adapter is created
        // and set once the first page of shares arrives.
        shareList.setAdapter(shareAdapter);

        setting.setOnClickListener(this);
        userFans.setOnClickListener(this);
        userFollow.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        entryPlay.setOnClickListener(this);
        entryPlaying.setOnClickListener(this);
        radioPlay.setOnClickListener(this);
    }

    private void messageChange() {
        // A positive unread count shows the entry with the notifier icon and a formatted count,
        // for example 3 giving the unread text with 3; otherwise the entry is made INVISIBLE, so
        // it keeps its space in the header.
        if (userManager.getUser().notifyCount > 0) {
            messageLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                       .displayImage(userManager.getUser().notifyIconUrl, notifyIcon, Constants
                               .options);
            notifyCount.setText(getResources().getString(R.string.unread_notify_count, userManager
                    .getUser()
                    .notifyCount));
        } else {
            messageLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the animated playing entry while the service reports playback and the static entry
     * otherwise; a null service counts as not playing.
     */
    private void showWhichEntry() {
        if (playerService != null && playerService.isPlaying()) {
            entryPlay.setVisibility(View.GONE);
            entryPlaying.setVisibility(View.VISIBLE);
            // The entry's background is cast to AnimationDrawable and stored so the later
            // not-playing branch can stop it.
            animationDrawable = (AnimationDrawable) entryPlaying.getBackground();
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        } else {
            if (animationDrawable != null) {
                if (animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }
            entryPlaying.setVisibility(View.GONE);
            entryPlay.setVisibility(View.VISIBLE);
        }
    }

    private void getShareInformation() {
        // Pages are 1-based. Every resume restarts from the first page of 10, with paging on again.
        currentShareIndex = 1;
        nothingToLoad = false;
        // Asks for page 1 with a page size of 10; the same size is the threshold used below to
        // decide if more pages exist.
        RequestApi.getShareList(userManager.getUserId(), currentShareIndex, 10,
                new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();

                        // Parsing runs on the callback's thread; only the view updates are posted
                        // to the UI thread.
                        final ResultBeans.SNewShared data = gson.fromJson(response, ResultBeans
                                .SNewShared
                                .class);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null) {
                                        // A refresh replaces the loaded pages with page 1.
                                        // shareData is the same list the adapter was built with
                                        // and that loadMore appends to, so it changes here only.
                                        shareData.clear();
                                        shareData.addAll(Translation.createShareInfo(data.v.info));
                                        // The adapter is created with the first successful reply
                                        // and given this fragment as its listener, so play, store,
                                        // delete and item clicks on rows come back here.
                                        if (shareAdapter == null) {
                                            shareAdapter = new MyShareAdapter(getActivity(),
                                                    shareData, true);
                                            shareList.setAdapter(shareAdapter);
                                            shareAdapter.setListener(MasterProfileFragment.this);
                                        } else {
                                            shareAdapter.setData(shareData);
                                        }
                                        // With no shares the radio play button is hidden and the
                                        // empty-state text is shown in its place.
                                        if (shareData.size() == 0) {
                                            radioPlay.setVisibility(View.GONE);
                                            noneShare.setVisibility(View.VISIBLE);
                                        } else {
                                            radioPlay.setVisibility(View.VISIBLE);
                                            noneShare.setVisibility(View.GONE);
                                        }
                                        // A page shorter than the page size of 10 is treated as
                                        // the last one, so the loading footer is dropped; a full
                                        // one brings back a footer dropped before.
                                        if (shareData.size() < 10) {
                                            shareList.removeFooterView(mFooterView);
                                        } else if (shareList.getFooterViewsCount() == 0) {
                                            shareList.addFooterView(mFooterView);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {

                    }
                });
    }

    /**
     * Fills the header with the nickname, a radio title built from it, and the avatar drawn as a
     * circle.
     */
    private void initUserInformation() {
        userName.setText(userManager.getNickname());
        profileRadio.setText(getResources().getString(R.string.user_radio, userManager
                .getNickname()));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        ImageLoader.getInstance().displayImage(userManager.getIconUrl(), userIcon, options, new
                SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            // A blurred copy of the loaded avatar becomes the header backdrop;
                            // nothing is drawn there if loading yields no bitmap.
                            Bitmap blurBitmap = MyUtils.fastBlur(getActivity(), loadedImage, 16);
                            profileBackground.setImageBitmap(blurBitmap);
                        }
                    }
                });
    }

    /**
     * Fetches the user's profile and shows the fan and follow counts from its first info item; a
     * failed request leaves the shown counts as they were.
     */
    private void getFriendsInfo() {
        RequestApi.getUserInfo(userManager.getUserId(), new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                final ResultBeans.SProfile profile = gson.fromJson(response,
                        ResultBeans.SProfile.class);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (profile != null) {
                                ResultBeans.SProfileItem profileItem =
                                        profile.v.info.get(0);
                                // The counts arrive as strings and are parsed with
                                // Integer.valueOf, which throws NumberFormatException on a
                                // non-numeric value.
                                fansCount = Integer.valueOf(profileItem.fansCnt);
                                followCount = Integer.valueOf(profileItem.followCnt);
                                userFans.setText(String.valueOf(fansCount));
                                userFollow.setText(String.valueOf(followCount));
                            }
                        }
                    });
                }

            }

            @Override
            public void onFailed(int errCode, String errMsg) {

            }
        });
    }

    /**
     * Dispatches on the clicked view's id; ids not listed fall to default and do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_play_entry:
                // With a playlist already in the service the player opens at once; otherwise it
                // opens only if a last position of 0 or more was saved under the Hawk key, the
                // default -1 meaning nothing was saved, in which case the tap does nothing.
                if (playerService.getPlaylist() != null) {
                    Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                    startActivity(musicPlayIntent);
                    getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R
                            .anim.activity_do_nothing);
                } else {
                    int position = Hawk.get("com.solnevia.music.ui.LATEST_POSITION", -1);
                    if (position >= 0) {
                        Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                        startActivity(musicPlayIntent);
                        getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R
                                .anim.activity_do_nothing);
                    }
                }
                break;
            // While playback is running the player screen always opens, with the same slide-up
            // transition.
            case R.id.profile_playing_entry:
                Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                startActivity(musicPlayIntent);
                getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R.anim
                        .activity_do_nothing);
                break;
            case R.id.setting:
                Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.message_layout:
                // The unread entry is hidden straight away on tap; the next onResume runs
                // messageChange and shows it again if the count is still positive.
                messageLayout.setVisibility(View.INVISIBLE);
                Intent messageIntent = new Intent(getActivity(), MessageCenterActivity.class);
                startActivity(messageIntent);
                break;
            case R.id.radio_play:
                // Builds one playlist from every share loaded so far, from all fetched pages, and
                // starts it at the first entry; for example 23 loaded shares give 23 entries.
                // Playback starts only for a non-empty list, while the icon switches to pause
                // either way.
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
            // Both counts go along with the list type so MyFriendsActivity opens on the fans or
            // follows tab with the numbers already known.
            case R.id.user_fans:
                Intent fansIntent = new Intent(getActivity(), MyFriendsActivity.class);
                fansIntent.putExtra("type", MyFriendsActivity.FROM_FANS);
                fansIntent.putExtra("fansCount", fansCount);
                fansIntent.putExtra("followCount", followCount);
                startActivity(fansIntent);
                break;
            case R.id.user_follow:
                Intent followIntent = new Intent(getActivity(), MyFriendsActivity.class);
                followIntent.putExtra("type", MyFriendsActivity.FROM_FOLLOW);
                followIntent.putExtra("fansCount", fansCount);
                followIntent.putExtra("followCount", followCount);
                startActivity(followIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteClicked(int sharedId) {
        confirmToDeleteShareItem(sharedId);
    }

    private void confirmToDeleteShareItem(final int sharedId) {
        // Cancel only dismisses the dialog; confirm dismisses it and then sends the delete request
        // for this share id.
        new SweetAlertDialog(getActivity())
                .setTitleText("删除分享")
                .setContentText("确定要删除这条分享吗？")
                .setCancelText("取消")
                .setConfirmText("确定删除")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        deleteShareItem(sharedId);
                    }
                })
                .show();
    }

    /**
     * Only reports the outcome with a tip; the list is not changed here, rows are removed in the
     * DeleteShareEvent handler.
     */
    private void deleteShareItem(final int sharedId) {
        RequestApi.deleteShareMusic(sharedId, new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTip("删除成功");
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTip("删除失败");
                        }
                    });
                }
            }
        });
    }

    private void showTip(String str) {
        // A reply may come after the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        // The snackbar is anchored to the top-bar header, with colours from string resources and a
        // height converted from dp to pixels.
        MyUtils.showSnackBar(getActivity(), str, getResources().getString(R.string
                .snack_before_color), getResources().getString(R.string.snack_after_color), 0,
                LocalDisplay.dp2px(Constants.SNACK_HEIGHT), header);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DeleteShareEvent event) {
        // Removes the first row whose share id matches. The loop breaks right after the removal,
        // so the for-each iterator is not advanced after the list changed, which would throw
        // ConcurrentModificationException.
        List<ProfileShareBean> data = shareAdapter.getData();
        for (ProfileShareBean item : data) {
            if (item.getMusic().getShareId() == event.getShareId()) {
                data.remove(item);
                break;
            }
        }
        shareAdapter.setData(data);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlayEvent event) {
        // On a finished track the playing row's toggle is unchecked if that row is on screen; for
        // example sharePosition 4 with first visible position 2 gives child index 3. getChildAt
        // returns null for a row scrolled off, and setPlayPosition(-1) then tells the adapter no
        // row is playing.
        if (event.getState() == PlayEvent.PlayState.OnFinish) {
            View playingView = null;
            if (sharePosition != -1) {
                playingView = shareList.getChildAt(sharePosition - shareList
                        .getFirstVisiblePosition() + 1);
            }
            if (playingView != null) {
                ((ToggleButton) playingView.findViewById(R.id.play_music)).setChecked(false);
            }
            sharePosition = -1;
            playerService.stop();
            if (shareAdapter != null) {
                shareAdapter.setPlayPosition(sharePosition);
            }
        }
        // Runs for every PlayEvent state, so the top-bar entry follows each change in playback.
        showWhichEntry();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PushUnreadCountEvent event) {
        messageChange();
    }

    @Override
    public void onPlayClicked(ProfileShareBean item, boolean isChecked, int position) {

        // A checked toggle plays just this share as a one-entry playlist. The previous row's view
        // is looked up before sharePosition is overwritten, and sharePosition is updated before
        // that old toggle is unchecked, so an unchecked callback for the old row no longer matches
        // and does not stop the new track.
        if (isChecked) {
            playlist = buildSharePlaylist(item);
            playerService.setPlaylist(playlist);
            playerService.setPosition(0);
            playerService.play();
            View playingView = null;
            if (sharePosition != -1) {
                playingView = shareList.getChildAt(sharePosition - shareList
                        .getFirstVisiblePosition() + 1);
            }
            sharePosition = position;
            if (playingView != null) {
                ((ToggleButton) playingView.findViewById(R.id.play_music)).setChecked(false);
            }
        } else if (sharePosition == position) {
            sharePosition = -1;
            playerService.stop();
        }
        shareAdapter.setPlayPosition(sharePosition);
    }

    /**
     * Wraps one share in a single-entry playlist, used by a row's own play toggle.
     */
    private IPlaylist buildSharePlaylist(ProfileShareBean item) {
        IPlaylist playlist = new SharePlaylist();
        List<PlaylistEntry> entrys = new LinkedList<>();
        entrys.add(buildPlaylistEntry(item));

        playlist.addPlaylistEntrys(entrys);
        return playlist;
    }

    /**
     * Wraps each given share in order into one playlist; an empty list gives an empty playlist.
     */
    private IPlaylist buildSharePlaylist(List<ProfileShareBean> items) {
        IPlaylist playlist = new SharePlaylist();
        List<PlaylistEntry> entrys = new LinkedList<>();
        for (ProfileShareBean item : items) {
            entrys.add(buildPlaylistEntry(item));
        }
        playlist.addPlaylistEntrys(entrys);
        return playlist;
    }

    /**
     * Copies a share into a playable track plus the sharer details the player shows with it.
     */
    private PlaylistEntry buildPlaylistEntry(ProfileShareBean item) {
        PlaylistEntry entry = new PlaylistEntry();
        Track track = new Track();
        BaseMusic music = item.getMusic();

        track.setId(music.getMusicId());
        track.setName(music.getMusicName());
        // A downloaded local copy is preferred as the stream; otherwise the remote URL goes
        // through the cache proxy, and the original URL is kept separately either way.
        String localMusicPath = FavoriteManager.getInstance().getIsReadyDownload(music.getMusicUrl());
        if (localMusicPath != null) {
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
        // A star value of exactly 1 means the share is stored in favourites; any other value means
        // it is not.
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
    public void onStoreClicked(CompoundButton buttonView, ProfileShareBean item, boolean isChecked) {
        // Checking stars the share by its share id; unchecking removes it using the id as a string
        // plus the music URL. Success shows a fixed tip, failure shows the server's message.
        if (isChecked) {
            RequestApi.addFavoriteMusic(item.getMusic().getShareId(),
                    new RequestApi.ResponseListener() {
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
            RequestApi.deleteFavoriteMusic(String.valueOf(item.getMusic().getShareId()), item
                    .getMusic().getMusicUrl(),
                    new RequestApi.ResponseListener() {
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
    }

    @Override
    public void onShareItemClicked(ProfileShareBean item) {
        // Copies the music and its social details into a MusicDetailInfo passed as the
        // "MusicDetailInfo" extra, then opens the detail screen sliding in from the right.
        MusicDetailInfo detail = new MusicDetailInfo();
        detail.music = item.getMusic();
        detail.social.shareId = item.getMusic().getShareId();
        detail.social.infectId = item.getInfectId();
        detail.social.shareComment = item.getShareContent();
        detail.social.sharer.setNickname(item.getSharerName());
        detail.social.time = item.getShareTime();
        detail.social.location = item.getLocation();
        detail.social.sharer.setId(item.getUserId());

        Intent intent = new Intent(getActivity(), MusicDetailActivity.class);
        intent.putExtra("MusicDetailInfo", detail);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_right_in, 0);
    }

    /**
     * Returns how far the header has scrolled up, from 0 to half the header height. For a 600 px
     * header with its top at -120 the result is 120; once the header is off screen the result is
     * 300. Half the height uses integer division, so 601 also gives 300.
     */
    public float getScrollY() {
        float top = 0.0f;
        View c = shareList.getChildAt(0);
        if (c == null) {
            top = 0.0f;
        } else {
            int firstVisiblePosition = shareList.getFirstVisiblePosition();
            top = c.getTop();
            if (firstVisiblePosition == 0) {
                top = -top;
            } else {
                top = (mHeaderView.getHeight()) / 2;
            }
            // capped at half the header height
            if (top > (mHeaderView.getHeight()) / 2) {
                top = (mHeaderView.getHeight()) / 2;
            }
        }
        return top;
    }

    /**
     * Maps the scroll distance to an alpha from 0 to 1, for example 120 over a half height of 300
     * gives 0.4. Before layout the header height is 0, and 0 is returned instead of dividing.
     */
    public float getAlpha(float top) {
        if (mHeaderView.getHeight() != 0) {
            return top / ((mHeaderView.getHeight()) / 2);
        }
        return 0.0f;
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        private int mLastVisibleItemPosition;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A page is requested only when scrolling settles, not on each scroll event.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Set once a page comes back with fewer than 10 items. After that, idle scrolls
                // never request another page, nor before the first page has made the adapter.
                if (nothingToLoad || shareAdapter == null) {
                    return;
                }
                mLastVisibleItemPosition = shareList.getLastVisiblePosition();
                // getAdapter returns the list's wrapping adapter, whose count includes the header
                // and footer; with a header, 10 rows and a footer the count is 12, so the last
                // visible position must reach 11.
                if (mLastVisibleItemPosition == (shareList.getAdapter().getCount() - 1)) {
                    loadMore();
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                totalItemCount) {
            // The header's scroll drives the top bar: title alpha, entry style, divider and
            // background all follow one alpha value.
            float top = getScrollY();
            float alpha = getAlpha(top);

            profilePage.setAlpha(alpha);
            // Above 0.5 the bar switches to dark text and the dark entry icon, and at or below it
            // back to white; each switch fades the entry in from half to full opacity over 1000
            // ms.
            if (alpha > 0.5) {
                if (isWhite) {
                    entryPlay.setImageResource(R.drawable.play_entry1);
                    profilePage.setTextColor(Color.BLACK);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryPlay,"alpha",0.5f,1f);
                    animator.setDuration(1000);
                    animator.start();
                }
                isWhite = false;
            } else {
                if (!isWhite) {
                    entryPlay.setImageResource(R.drawable.play_entry);
                    profilePage.setTextColor(Color.WHITE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryPlay,"alpha",0.5f,1f);
                    animator.setDuration(1000);
                    animator.start();
                }
                isWhite = true;
            }
            // The divider shows only when alpha is within 0.03 of 1, that is, with the header
            // almost fully scrolled away.
            if (Math.abs(alpha - 1) < 0.03) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
            // The header background is white with alpha scaled to 0 to 255, for example 0.4 giving
            // 102.
            header.setBackgroundColor(Color.argb((int) (alpha * 255), 255, 255, 255));
        }
    };

    private void loadMore() {
        // The page number is advanced before the request, so the reply belongs to this new page.
        currentShareIndex++;
        RequestApi.getShareList(userManager.getUserId(), currentShareIndex, 10,
                new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        final ResultBeans.SNewShared data = gson.fromJson(response, ResultBeans
                                .SNewShared.class);
                        // The item count is taken from the reply itself, not from shareData; a
                        // missing reply counts as 0 items.
                        final int size = data != null ? data.v.info.size() : 0;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // shareData is appended in place, on the UI thread, so only a
                                    // redraw is needed.
                                    if (data != null) {
                                        shareData.addAll(Translation.createShareInfo(data.v.info));
                                    }
                                    shareAdapter.notifyDataSetChanged();
                                    // A page shorter than 10, including an empty or missing one,
                                    // ends paging: the footer is removed and no further page is
                                    // requested until the next refresh. For example a third page
                                    // of 7 items is the last.
                                    if (size < 10) {
                                        shareList.removeFooterView(mFooterView);
                                        nothingToLoad = true;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        // The page was not fetched, so the next loadMore asks for it again.
                        currentShareIndex--;
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Differs from BasePlaylist only in reporting ListType.MyShare.
     */
    private class SharePlaylist extends BasePlaylist {
        @Override
        public ListType getListType() {
            return ListType.MyShare;
        }
    }

}
