/*
 * Shows a horizontally swiped pager of music cards near the user's location, where each card is a
 * child fragment showing the recommender, the infect avatars, the favorite count, a comment line
 * and a play toggle. The outer fragment owns the list of ExploreInfo entries and the pager
 * position, and hands both to ExploreManager on stop so a new instance can restore them on start.
 * More entries are fetched from RequestApi.getNearbyMusics when the selected page nears the end.
 * Cards talk back to the parent through getParentFragment and listen on EventBus: PlayEvent keeps
 * their toggles in step with the player service, and RequestSocialInfoEvent, posted when a page is
 * selected or the detail screen returns, makes the matching card reload its social counts.
 * Pressing play builds an ExplorePlaylist from the chosen card to the end of the list, and that
 * playlist loads its own extra entries as playback nears its end.
 */
package com.solnevia.android.ui.explore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.BaseUser;
import com.solnevia.android.bean.ExploreInfo;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.event.RequestSocialInfoEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.ExploreManager;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.LocationHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.player.MusicPlayActivity;
import com.solnevia.android.ui.profile.GuestProfileActivity;
import com.solnevia.android.ui.share.ShareMusicActivity;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.solnevia.android.widget.ClickableTextView;
import com.solnevia.android.widget.NoUnderlineClickableSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ExploreFragment extends Fragment {
    private static final String TAG = "ExploreFragment";

    /**
     * Only REQUEST_CODE_DETAIL is acted on by onActivityResult below; the two login codes are
     * passed by cards when they send a logged-out user to the login screen.
     */
    private static final int REQUEST_CODE_LOGIN_FOR_INFECT = 1;
    private static final int REQUEST_CODE_DETAIL = 2;
    private static final int REQUEST_CODE_LOGIN_FOR_FAVORITE = 3;

    private ViewPager viewPager;
    private RadioCardAdapter adapter;
    private ImageView addShareButton;
    private ImageView entryPlaying;
    private AnimationDrawable animationDrawable;
    private ImageButton playerButton;

    /**
     * Set by getExploreMusics before it sends a request and reset in both response callbacks, so a
     * second call made while a request is pending returns without sending another.
     */
    private Boolean isLoading = false;
    /**
     * Backing list for RadioCardAdapter, indexed by pager position. It stays null until onStart
     * fills it from ExploreManager and is set back to null in onDestroy, so the next instance
     * reloads from the manager.
     */
    private List<ExploreInfo> exploreInfos = null;

    /**
     * Last selected page: restored from ExploreManager in onStart, updated in onPageSelected, and
     * read by the end-of-list tip check in onPageScrolled.
     */
    int position = 0;

    /**
     * Takes no arguments; the fragment's data comes from ExploreManager or from the network in
     * onStart.
     */
    public static ExploreFragment newInstance() {
        ExploreFragment fragment = new ExploreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        addShareButton = (ImageView) view.findViewById(R.id.add_share_button);
        playerButton = (ImageButton) view.findViewById(R.id.player_button);
        entryPlaying = (ImageView) view.findViewById(R.id.explore_playing_entry);

        // Must run after viewPager is looked up; it also creates the adapter that onStart
        // notifies.
        initViewPager();

        addShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSharePage();
            }
        });


        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a playlist already in the service the player screen opens at once.
                // Otherwise the screen opens only when Hawk holds a stored last position; the
                // default -1 means none was saved, so nothing opens.
                if (((PlayerServiceDelegate) getActivity()).getPlayerService().getPlaylist() != null) {
                    Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                    startActivity(musicPlayIntent);
                    getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
                }else {
                    int position = Hawk.get("com.solnevia.music.ui.LATEST_POSITION", -1);
                    if (position >= 0) {
                        Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                        startActivity(musicPlayIntent);
                    }
                    // The slide-up transition is applied in this branch whether or not an activity
                    // was started.
                    getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
                }
            }
        });

        entryPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayerPage();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only on the first start after creation: copies the entries saved in ExploreManager into
        // a new list owned by this fragment, and takes the saved page with them. A restart without
        // onDestroy keeps the fragment's own list and position.
        if (exploreInfos == null) {
            exploreInfos = new LinkedList<>();
            exploreInfos.addAll(ExploreManager.getInstance().getAll());

            position = ExploreManager.getInstance().getPosition();
        }

        // An empty list means nothing was cached, so the first page is fetched from the network.
        // Otherwise the adapter is refreshed and the pager jumps to the saved page without
        // animation; for example ten cached entries with a saved position of 7 open on the eighth
        // card.
        if (exploreInfos.isEmpty()) {
            getExploreMusics();
        } else {
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback may have started or stopped while the fragment was hidden, so the play
        // indicator is recomputed on every resume.
        showWhichEntry();
    }

    /**
     * Swaps the static player button for the animated playing indicator when the service reports
     * playback, and back otherwise. Cards call it after every PlayEvent. The indicator's
     * background is cast to AnimationDrawable, so the layout must give it one.
     */
    private void showWhichEntry() {
        PlayerService service = ((PlayerServiceDelegate) getActivity()).getPlayerService();
        if (service != null && service.isPlaying()) {
            playerButton.setVisibility(View.GONE);
            entryPlaying.setVisibility(View.VISIBLE);
            // The drawable is kept in the field so the else branch can stop the same animation
            // later; it stays null until something has played.
            animationDrawable = (AnimationDrawable) entryPlaying.getBackground();
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        } else {
            if (animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }

            entryPlaying.setVisibility(View.GONE);
            playerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list and the page shown right now so that onStart of this or a later instance
        // can restore them; onStart reads both back only when exploreInfos is null.
        ExploreManager.getInstance().setMusics(exploreInfos, viewPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forces the next onStart to rebuild the list from ExploreManager instead of using stale
        // entries.
        exploreInfos = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are matched only by request code; resultCode is not checked.
        switch (requestCode) {

            case REQUEST_CODE_DETAIL: {
                // The detail screen may return the share it showed; a shareId of 0 is treated as
                // no share. Posting RequestSocialInfoEvent makes the card with that shareId reload
                // its counts, since they may have changed on the detail screen.
                if (data.hasExtra("shareId")) {
                    int shareId = data.getIntExtra("shareId", 0);
                    if (shareId != 0) {
                        EventBus.getDefault().post(new RequestSocialInfoEvent(shareId));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Opens the player screen without checking for a playlist, unlike the player button; only the
     * animated entry, shown while playing, leads here.
     */
    private void openPlayerPage() {
        Intent intent = new Intent(getActivity(), MusicPlayActivity.class);
        getActivity().startActivity(intent);

        getActivity().overridePendingTransition(R.anim.activity_in_to_bottom, R.anim.activity_do_nothing);
    }

    /**
     * A logged-out user is sent to the login screen with plain startActivity, so no result comes
     * back here and the share screen is not opened after logging in.
     */
    private void openAddSharePage() {
        if (UserManager.getInstance().isLogin()) {
            Intent intent = new Intent(getActivity(), ShareMusicActivity.class);
            getActivity().startActivity(intent);
        } else {
            startActivity(new Intent().setClass(getActivity(), LoginOrRegisterActivity.class));
        }
    }

    /**
     * Sets up the pager so neighbouring cards peek in from the sides: clipToPadding false lets
     * pages draw into the padding, and the padding equals the preview width on each side. The page
     * margin spaces the cards apart.
     */
    private void initViewPager() {
        adapter = new RadioCardAdapter(getChildFragmentManager());

        //set padding so that a preview of pages can be shown
        viewPager.setClipToPadding(false);
        int previewWidth = getResources().getDimensionPixelSize(R.dimen.radio_card_preview);
        viewPager.setPadding(previewWidth, 0, previewWidth, 0);
        int marginWidth = getResources().getDimensionPixelSize(R.dimen.radio_card_horizontal_margin);
        viewPager.setPageMargin(marginWidth);

        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive; FragmentStatePagerAdapter removes
        // card fragments further away, saving their state.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // True only while a drag that began on the last page is in progress; reset once the
            // tip has been shown.
            private boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The tip fires when a drag begins on the last page and the pager still cannot
                // scroll forward, meaning the user tried to swipe past the end.
                if (lastPageChange
                        && ExploreFragment.this.position == adapter.getCount() - 1
                        && !viewPager.canScrollHorizontally(1)) {
                    ((MainActivity) getActivity()).showTip("暂没有更多歌曲了");
                    // Clearing the flag shows the tip once per drag, since onPageScrolled fires
                    // many times during one gesture.
                    lastPageChange = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Prefetches when the selected page is one of the last two. With 10 entries the
                // threshold is 7, so selecting page 8 or 9 sends a request and page 7 does not;
                // the isLoading guard absorbs repeats.
                if (position > adapter.getCount() - 3) {
                    getExploreMusics();
                }

                // Every started card receives this event, but only the card whose shareId matches
                // reloads its social info, so the selected card shows fresh counts.
                EventBus.getDefault().post(new RequestSocialInfoEvent(exploreInfos.get(position).social.shareId));

                // Updated after the fetch and post, so the tip check in onPageScrolled compares
                // against the newly selected page.
                ExploreFragment.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Recomputed at the start of each drag: true only when the drag begins on the last
                // page. Any other scroll state clears it.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    lastPageChange = adapter.getCount() - 1 == viewPager.getCurrentItem();
                } else {
                    lastPageChange = false;
                }
            }
        });
    }

    /**
     * Loads more nearby entries and appends them to exploreInfos. The isLoading guard lets only
     * one request run at a time. An unknown location is sent as latitude and longitude 0.
     */
    private void getExploreMusics() {
        synchronized (isLoading) {
            if (isLoading) {
                return;
            } else {
                isLoading = true;
            }
        }

        ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
        double latitude = location != null ? location.latitude : 0;
        double longtitude = location != null ? location.longitude : 0;

        RequestApi.ResponseListener listener = new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Reset before parsing so the next prefetch can run even if this response adds
                // nothing.
                isLoading = false;
                Gson gson = new Gson();
                final ResultBeans.LocationFeedm feedmData = gson.fromJson(response, ResultBeans.LocationFeedm.class);
                // A detached fragment drops the results; because isLoading is already false, a
                // later call simply fetches again.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<ExploreInfo> infos = new LinkedList<>();
                            // Null items are skipped; each remaining item is converted with
                            // Translation.createExploreInfo in server order.
                            for (ResultBeans.LocationFeedmItem item : feedmData.v.data) {
                                if (item != null) {
                                    ExploreInfo em = Translation.createExploreInfo(item);
                                    infos.add(em);
                                }
                            }

                            // The adapter is notified only when entries were added. An empty
                            // response leaves the page count unchanged, so a drag past the last
                            // card can still show the tip.
                            if (infos.size() > 0) {
                                exploreInfos.addAll(infos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                isLoading = false;
            }
        };
        // Same request and arguments as ExplorePlaylist.setPosition; entries loaded here go only
        // to the pager, not to a playlist already handed to the player.
        RequestApi.getNearbyMusics(4, latitude, longtitude, listener);
    }

    /**
     * Builds one RadioCardFragment per entry of exploreInfos. With the default getItemPosition
     * existing pages are never rebuilt, so notifyDataSetChanged only adds the appended entries as
     * new pages.
     */
    private class RadioCardAdapter extends FragmentStatePagerAdapter {

        public RadioCardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the pager needs a fragment for a position it does not hold, so each
            // card gets the entry at its index when it is first built.
            ExploreInfo info = exploreInfos.get(position);

            return RadioCardFragment.newInstance(info);
        }

        @Override
        public int getCount() {
            // Null-safe because the pager can query the count before onStart fills the list or
            // after onDestroy clears it; both report 0 pages.
            int count = exploreInfos == null ? 0 : exploreInfos.size();

            return count;
        }
    }

    /**
     * One card of the pager. It is static with a no-argument constructor so the fragment manager
     * can recreate it, and it receives its entry as a Serializable argument. Play and stop
     * requests and the entry-indicator refresh go to the parent through getParentFragment cast to
     * ExploreFragment.
     */
    public static class RadioCardFragment extends Fragment {
        private static final String EXPLORE_INFO = "info";
        /**
         * Caps the row of infect avatars at six, however many users are in infectList.
         */
        private static final int MAX_INFECT_ICONS = 6;
        private ViewHolder holder;
        private ExploreInfo info;
        /**
         * Right margin in pixels after each infect avatar; read once in onCreate and reused by
         * addIconToInfectList.
         */
        private int finalDimensMargin;

        public static RadioCardFragment newInstance(ExploreInfo info) {
            RadioCardFragment fragment = new RadioCardFragment();
            Bundle args = new Bundle();
            args.putSerializable(EXPLORE_INFO, info);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without the argument info stays null; the show methods and click listeners read info
            // without null checks, so cards must be built through newInstance.
            Bundle args = getArguments();
            if (args != null && args.containsKey(EXPLORE_INFO)) {
                info = (ExploreInfo) args.getSerializable(EXPLORE_INFO);
            }

            finalDimensMargin = getResources().getDimensionPixelSize(R.dimen.radio_card_infect_horizontal_margin);
        }

        @Override
        public
        @Nullable
        View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_radio_card, container, false);

            // The holder must be filled before the show methods run, since every one of them
            // writes into holder views.
            holder = new ViewHolder();
            holder.card = (CardView) view.findViewById(R.id.cardview);
            holder.cover = (ImageView) view.findViewById(R.id.cover_imageview);
            holder.player = (ToggleButton) view.findViewById(R.id.play_togglebutton);
            holder.recommenderName = (TextView) view.findViewById(R.id.recommender_textview);
            holder.recommenderIcon = (ImageView) view.findViewById(R.id.recommender_imageview);
            holder.recommenderInfo = (ClickableTextView) view.findViewById(R.id.recommender_title_textview);
            holder.recommenderType = (TextView) view.findViewById(R.id.recommender_type_textview);
            holder.infectButton = (ImageView) view.findViewById(R.id.infect_imageview);
            holder.infectLayout = (LinearLayout) view.findViewById(R.id.infect_layout);
            holder.favoriteButton = (ImageView) view.findViewById(R.id.favorite_imageview);
            holder.favoriteNote = (TextView) view.findViewById(R.id.favorite_textview);
            holder.commentButton = (ImageView) view.findViewById(R.id.comment_imageview);
            holder.commentNote = (ClickableTextView) view.findViewById(R.id.comment_clickabletextview);
            holder.musicTitle = (TextView) view.findViewById(R.id.music_title_textview);
            holder.singer = (TextView) view.findViewById(R.id.music_singer_textview);
            holder.commentLayout = view.findViewById(R.id.comment_layout);
            holder.infectHint = (TextView) view.findViewById(R.id.infect_hint_textview);

            // Each show method writes only its own views, so their order only affects when the
            // image loads start.
            showRecommendInfo();

            showInfectInfo();

            showMusicInfo();

            showFavoriteInfo();

            showCommentInfo();

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetailPage();
                }
            });

            holder.player.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ToggleButton flips its checked state before calling the listener, so
                    // isChecked is the new state: checked starts playback from this card onward,
                    // unchecked stops the service.
                    if (holder.player.isChecked()) {
                        ((ExploreFragment) getParentFragment()).playMusic(info);
                    } else {
                        ((ExploreFragment) getParentFragment()).stopMusic();
                    }
                }
            });

            holder.infectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserManager.getInstance().isLogin()) {
                        // A logged-out user is sent to login instead; the infect request is sent
                        // only when the user is logged in.
                        startActivityForResult(new Intent(getActivity(), LoginOrRegisterActivity.class), REQUEST_CODE_LOGIN_FOR_INFECT);
                    } else {
                        infectMusic();
                    }
                }
            });

            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserManager.getInstance().isLogin()) {
                        startActivityForResult(new Intent(getActivity(), LoginOrRegisterActivity.class), REQUEST_CODE_LOGIN_FOR_FAVORITE);
                    } else {
                        favoriteMusic();
                    }
                }
            });

            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A comment id of 0 means the card has no comment yet, so the detail screen
                    // opens with CommentModel set to true; otherwise it opens normally.
                    if (info.comment.getId() == 0) {
                        openDetailPage(true);
                    } else {
                        openDetailPage();
                    }
                }
            });

            holder.recommenderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The avatar opens the recommender's profile, while the bold nickname in the
                    // note opens the sharer's profile.
                    openUserProfilePage(info.recommender.getId(), info.recommender.getNickname());
                }
            });


            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.comment.getId() == 0) {
                        openDetailPage(true);
                    } else {
                        openDetailPage();
                    }
                }
            });

            return view;
        }

        @Override
        public void onStart() {
            super.onStart();

            // Registered from onStart to onStop, so only started cards get PlayEvent and
            // RequestSocialInfoEvent; with an offscreen limit of 1, that is the current card and
            // its kept neighbours.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            super.onStop();

            EventBus.getDefault().unregister(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Dropping holder and info after destroy keeps pending callbacks from drawing into
            // this card's old views through the holder.
            holder = null;
            info = null;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Events posted while the card was stopped were not delivered, so the toggle is
            // rebuilt from the sticky PlayEvent on every resume.
            showPlayState();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Loads the album cover with disk caching only. RGB_565 uses 2 bytes per pixel instead of
         * 4 for ARGB_8888, and an empty or failed URL shows the default cover.
         */
        private void showCover() {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_cover)
                    .showImageOnFail(R.drawable.default_cover)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(info.music.getAlbumUrl(), holder.cover, options);
        }

        /**
         * Redraws the whole infect area; called when the view is built, after a successful infect,
         * and after a social-info reload.
         */
        private void showInfectInfo() {
            showInfectIcon();

            showInfectList();

            showInfectHint();
        }

        private void showInfectHint() {
            // The hint is shown only when no one has infected the song yet, that is when
            // infectTotal is 0 or below.
            if (info.social.infectTotal > 0) {
                holder.infectHint.setVisibility(View.GONE);
            } else {
                holder.infectHint.setVisibility(View.VISIBLE);
            }
        }

        private void showInfectIcon() {
            if (info.social.isInfected) {
                holder.infectButton.setImageResource(R.drawable.infect_yes_icon);
            } else {
                holder.infectButton.setImageResource(R.drawable.infect_no_icon);
            }
        }

        private void showInfectList() {
            // Existing avatars are removed first so redrawing does not duplicate them. The layout
            // is made visible only for a non-empty list; an empty list leaves its visibility as it
            // was.
            holder.infectLayout.removeAllViews();
            if (info.social.infectList != null && info.social.infectList.size() > 0) {
                holder.infectLayout.setVisibility(View.VISIBLE);
                // Draws the first min(size, 6) users: nine infecters show six avatars, three show
                // three.
                int maxLen = info.social.infectList.size() > MAX_INFECT_ICONS ? MAX_INFECT_ICONS : info.social.infectList.size();
                for (int i = 0; i < maxLen; ++i) {
                    addIconToInfectList(info.social.infectList.get(i).getIconUrl());
                }
            }
        }

        private void addIconToInfectList(String iconUrl) {
            // Each avatar is a square of infect_icon_size pixels with finalDimensMargin to its
            // right, added in list order from left to right.
            int iconSize = getResources().getDimensionPixelSize(R.dimen.infect_icon_size);
            LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            imParams.setMargins(0, 0, finalDimensMargin, 0);

            ImageView iconImageview = new ImageView(getActivity());
            iconImageview.setLayoutParams(imParams);

            // Avatars are drawn as circles with a gray ring; the default profile image covers
            // loading, an empty URL and failure.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.profile_user_default)
                    .showImageForEmptyUri(R.drawable.profile_user_default)
                    .showImageOnFail(R.drawable.profile_user_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer(getResources().getColor(R.color.gray), getResources().getDimensionPixelSize(R.dimen.icon_small_ring)))
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(iconUrl, iconImageview, options);

            holder.infectLayout.addView(iconImageview);
        }

        /**
         * Same circle display as the infect avatars but with a white ring and the larger ring
         * width, and scaled exactly to the view.
         */
        private void showRecommenderIcon() {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_default)
                    .showImageForEmptyUri(R.drawable.icon_default)
                    .showImageOnFail(R.drawable.icon_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new CircleBitmapDisplayer(getResources().getColor(R.color.white), getResources().getDimensionPixelSize(R.dimen.icon_big_ring)))
                    .build();

            ImageLoader.getInstance().displayImage(info.recommender.getIconUrl(), holder.recommenderIcon, options);
        }

        private void showRecommender() {
            //分享
            if (info.recommender.getId() == info.social.sharer.getId()) {
                holder.recommenderType.setText("分享");
            }
            //妙推
            else {
                holder.recommenderType.setText("妙推");
            }

            holder.recommenderName.setText(info.recommender.getNickname());
        }

        private void showRecommendNote() {
            // Two spaces separate the sharer's nickname from the share comment; the nickname is
            // then styled bold and black and made clickable by ClickableTextView.
            String text = info.social.sharer.getNickname() + "  " + info.social.shareComment;

            List<ClickableTextView.ClickableWord> clickableWords = new LinkedList<>();

            NoUnderlineClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the sharer's profile.
                    openUserProfilePage(info.social.sharer.getId(), info.social.sharer.getNickname());
                }
            };

            clickableSpan.setColor(getResources().getColor(R.color.black));
            clickableSpan.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            ClickableTextView.ClickableWord word1 = new ClickableTextView.ClickableWord(info.social.sharer.getNickname(), clickableSpan);

            clickableWords.add(word1);

            holder.recommenderInfo.setTextWithClickableWords(text, clickableWords);
        }

        /**
         * The profile screen receives the user id under "userid" and the nickname under
         * "usernick".
         */
        private void openUserProfilePage(int userId, String nickname) {
            Intent intent = new Intent(getActivity(), GuestProfileActivity.class);
            intent.putExtra("userid", userId);
            intent.putExtra("usernick", nickname);
            startActivity(intent);
        }

        private void openDetailPage() {
            openDetailPage(false);
        }

        /**
         * Only music and social are passed to the detail screen. It is started from the parent
         * fragment, so its result reaches ExploreFragment.onActivityResult under
         * REQUEST_CODE_DETAIL, which then asks the card to reload its social info.
         */
        private void openDetailPage(boolean commentModel) {
            MusicDetailInfo detail = new MusicDetailInfo();
            detail.music = info.music;
            detail.social = info.social;

            Intent intent = new Intent(getActivity(), MusicDetailActivity.class);
            intent.putExtra("MusicDetailInfo", detail);
            intent.putExtra("CommentModel", commentModel);
            getParentFragment().startActivityForResult(intent, REQUEST_CODE_DETAIL);

            getActivity().overridePendingTransition(R.anim.push_right_in, 0);
        }

        private void showRecommendInfo() {
            showRecommender();

            showRecommenderIcon();

            showRecommendNote();
        }

        private void showMusicInfo() {
            holder.musicTitle.setText(info.music.getMusicName());
            holder.singer.setText(info.music.getSinger());

            showCover();
        }

        private void showFavoriteInfo() {
            // The count is shown in front of a fixed text. Black is used for a count above 0 and
            // gray for 0.
            holder.favoriteNote.setText(info.social.favoriteCount + "人收藏");

            if (info.social.favoriteCount > 0) {
                holder.favoriteNote.setTextColor(getResources().getColor(R.color.color_000000));
            } else {
                holder.favoriteNote.setTextColor(getResources().getColor(R.color.color_808080));
            }

            showFavoriteIcon();
        }

        private void showFavoriteIcon() {
            if (info.social.isFavorited) {
                holder.favoriteButton.setImageResource(R.drawable.favorite_yes_icon);
            } else {
                holder.favoriteButton.setImageResource(R.drawable.favorite_no_icon);
            }
        }

        private void showCommentInfo() {
            // With no comment a prompt is shown, prefixed by the logged-in user's nickname and a
            // space; a logged-out user sees the prompt alone.
            if (info.comment.getId() == 0) {
                String hint = "";
                if (UserManager.getInstance().isLogin()) {
                    hint = UserManager.getInstance().getNickname() + " ";
                }

                hint += "说说你的想法";

                holder.commentNote.setText(hint);
            } else {
                // The commenter's nickname and message are joined by two spaces, and the nickname
                // is a bold clickable word that opens the detail page.
                String text = info.comment.getNickname() + "  " + info.comment.getMessage();
                List<ClickableTextView.ClickableWord> clickableWords = new LinkedList<>();

                NoUnderlineClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openDetailPage();
                    }
                };

                clickableSpan.setColor(getResources().getColor(R.color.black));
                clickableSpan.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ClickableTextView.ClickableWord word1 = new ClickableTextView.ClickableWord(info.comment.getNickname(), clickableSpan);
                clickableWords.add(word1);

                holder.commentNote.setTextWithClickableWords(text, clickableWords);
            }
        }

        /**
         * The toggle is checked only when the sticky PlayEvent is for this card's shareId and its
         * state is OnStart or OnResume; no event, another share, or any other state leaves it
         * unchecked.
         */
        private void showPlayState() {
            PlayEvent event = EventBus.getDefault().getStickyEvent(PlayEvent.class);
            if (event != null) {
                if (event.getShareId() == info.social.shareId) {
                    switch (event.getState()) {
                        case OnStart:
                        case OnResume:
                            holder.player.setChecked(true);
                            break;
                        default:
                            holder.player.setChecked(false);
                            break;
                    }
                } else {
                    holder.player.setChecked(false);
                }

            } else {
                holder.player.setChecked(false);
            }
        }

        /**
         * Infects the song and then updates the card locally instead of reloading. The login check
         * is repeated here although the button already checks it. An already infected card only
         * gets a tip, with no request.
         */
        private void infectMusic() {
            if (UserManager.getInstance().isLogin()) {
                if (info.social.isInfected) {
                    ((MainActivity) getActivity()).showTip("你已经妙推过啦！");
                } else {
                    ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
                    // location may be unavailable
                    double latitude = location != null ? location.latitude : 0;
                    double longtitude = location != null ? location.longitude : 0;
                    RequestApi.infectMusic(info.social.infectId, latitude, longtitude,
                            location != null ? location.address : null, new RequestApi.ResponseListener() {
                                @Override
                                public void onSuccess(String response) {
                                    // Local state is updated in the callback before the detach
                                    // check. For example a total of 2 with avatars [A, B] becomes
                                    // 3 with [me, A, B], so the current user appears first.
                                    info.social.isInfected = true;
                                    info.social.infectTotal += 1;
                                    BaseUser infect = new BaseUser();
                                    infect.setId(UserManager.getInstance().getUserId());
                                    infect.setIconUrl(UserManager.getInstance().getIconUrl());
                                    if (info.social.infectList == null) {
                                        info.social.infectList = new LinkedList<>();
                                    }
                                    info.social.infectList.add(0, infect);

                                    // The views are redrawn on the UI thread only while the card
                                    // is attached; a detached card keeps the updated data and
                                    // shows it when rebuilt.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showInfectInfo();
                                                ((MainActivity) getActivity()).showTip("妙推成功");
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailed(int errCode, String errMsg) {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).showTip(errMsg);
                                    }
                                }
                            });
                }
            }
        }

        private void favoriteMusic() {
            // Toggles the favorite: a favorited card is removed by shareId as a string plus the
            // music URL, otherwise it is added by shareId alone.
            if (info.social.isFavorited) {
                RequestApi.deleteFavoriteMusic(String.valueOf(info.social.shareId), info.music.getMusicUrl(), new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        info.social.isFavorited = false;
                        // The count moves by one in step with the flag, and showFavoriteInfo
                        // redraws the text, colour and icon together.
                        info.social.favoriteCount -= 1;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFavoriteInfo();
                                    ((MainActivity) getActivity()).showTip("取消收藏成功");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showTip(errMsg);
                        }
                    }
                });
            } else {
                RequestApi.addFavoriteMusic(info.social.shareId, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        info.social.isFavorited = true;
                        // Mirrors the removal branch: flag set and count raised by one before the
                        // UI redraw.
                        info.social.favoriteCount += 1;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFavoriteInfo();
                                    ((MainActivity) getActivity()).showTip("收藏成功");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showTip(errMsg);
                        }
                    }
                });
            }
        }

        /**
         * Reloads the social state of this card's share from the server and redraws the infect,
         * favorite and comment areas. If the request fails, the card keeps its current values.
         */
        private void getSocialInfo() {
            RequestApi.getShareMusicShareInfo(info.social.shareId, info.social.infectId, new RequestApi.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    final ResultBeans.MusicItemInfo music = gson.fromJson(response, ResultBeans.MusicItemInfo.class);
                    if (getActivity() != null) {
                        // An existing list is cleared and refilled instead of replaced, so avatars
                        // come back in the server's order.
                        if (info.social.infectList == null) {
                            info.social.infectList = new LinkedList<>();
                        } else {
                            info.social.infectList.clear();
                        }

                        for (ResultBeans.InfectList infect : music.v.data.infectList) {
                            BaseUser infectUser = new BaseUser();
                            infectUser.setId(Integer.valueOf(infect.uID));
                            infectUser.setIconUrl(infect.userpic);
                            info.social.infectList.add(infectUser);
                        }
                        // The server flags are 1 for true; any other value counts as false.
                        info.social.isInfected = music.v.data.isInfected == 1;
                        info.social.infectTotal = Integer.valueOf(music.v.data.infectTotal);

                        info.social.isFavorited = music.v.data.star == 1;
                        info.social.favoriteCount = music.v.data.starCnt;
                        info.social.shareCount = music.v.data.shareCnt;
                        info.social.commentCount = Integer.valueOf(music.v.data.cComm);
                        info.social.pageview = Integer.valueOf(music.v.data.cView);
                        // Checked again before posting, since the data above may take time to copy
                        // and the card can detach meanwhile.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInfectInfo();
                                    showFavoriteInfo();
                                    showCommentInfo();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                }
            });
        }


        /**
         * EventBus calls onEventMainThread on the main thread, so views can be touched directly.
         * Start and resume check the toggle only for this card's shareId and uncheck it otherwise;
         * pause, stop, error and finish uncheck it for any share.
         */
        public void onEventMainThread(final PlayEvent event) {
            switch (event.getState()) {
                case OnStart: {
                    if (info.social.shareId == event.getShareId()) {
                        holder.player.setChecked(true);
                    } else {
                        holder.player.setChecked(false);
                    }
                }
                break;
                case OnResume: {
                    if (info.social.shareId == event.getShareId()) {
                        holder.player.setChecked(true);
                    } else {
                        holder.player.setChecked(false);
                    }
                }
                break;
                case OnPause: {
                    holder.player.setChecked(false);
                }
                break;
                case OnStop: {
                    holder.player.setChecked(false);
                }
                break;
                case OnError: {
                    holder.player.setChecked(false);
                }
                break;
                case OnFinish: {
                    holder.player.setChecked(false);
                }
                break;
                default:
                    break;
            }

            ((ExploreFragment) getParentFragment()).showWhichEntry();
        }

        /**
         * Delivered on the posting thread; only the card whose shareId matches the event sends the
         * request.
         */
        public void onEvent(RequestSocialInfoEvent event) {
            if (event.getShareId() == info.social.shareId) {
                getSocialInfo();
            }
        }

        /**
         * Views of one card, looked up once in onCreateView so the show methods do not search the
         * view tree again.
         */
        private class ViewHolder {
            public CardView card;
            public ImageView cover;
            public ToggleButton player;
            public TextView recommenderName;
            public ImageView recommenderIcon;
            public ClickableTextView recommenderInfo;
            public TextView recommenderType;
            public ImageView infectButton;
            public LinearLayout infectLayout;
            public TextView infectHint;
            public ImageView favoriteButton;
            public TextView favoriteNote;
            public ImageView commentButton;
            public ClickableTextView commentNote;
            public View commentLayout;
            public TextView musicTitle;
            public TextView singer;
        }
    }

    /**
     * Plays from the tapped card to the end of the list. indexOf finds the first equal entry; with
     * ten entries and the card at index 3, the playlist holds entries 3 to 9, starts at position
     * 0, and so plays the tapped card first.
     */
    private void playMusic(ExploreInfo info) {
        int index = exploreInfos.indexOf(info);
        List<ExploreInfo> infos = exploreInfos.subList(index, exploreInfos.size());
        ((PlayerServiceDelegate) getActivity()).getPlayerService().setPlaylist(createPlaylist(infos));
        ((PlayerServiceDelegate) getActivity()).getPlayerService().setPosition(0);
        ((PlayerServiceDelegate) getActivity()).getPlayerService().play();
    }

    /**
     * Wraps the entries in an ExplorePlaylist, which fetches more nearby songs itself as playback
     * approaches its end.
     */
    private ExplorePlaylist createPlaylist(List<ExploreInfo> infos) {
        ExplorePlaylist playlist = new ExplorePlaylist();
        playlist.addPlaylistEntrys(createEntries(infos));

        return playlist;
    }

    /**
     * Static so the static ExplorePlaylist can reuse it. Each entry gets a new PlaylistEntry in a
     * new ArrayList, so the playlist does not hold the subList view of exploreInfos.
     */
    private static List<PlaylistEntry> createEntries(List<ExploreInfo> infos) {
        List<PlaylistEntry> entries = new ArrayList<>();
        for (ExploreInfo info : infos) {
            PlaylistEntry entry = new PlaylistEntry();
            entry.setSharer(createSharer(info));
            entry.setTrack(createTrack(info));
            entries.add(entry);
        }

        return entries;
    }

    /**
     * Copies the share-side fields of an entry into a Sharer; the favorite flag becomes the stored
     * flag and the share time is narrowed to int.
     */
    private static Sharer createSharer(ExploreInfo info) {
        Sharer sharer = new Sharer();
        sharer.setShareId(info.social.shareId);
        sharer.setInfectId(info.social.infectId);
        sharer.setIsInfected(info.social.isInfected);
        sharer.setIsStored(info.social.isFavorited);
        sharer.setSharerName(info.social.sharer.getNickname());
        sharer.setLocation(info.social.location);
        sharer.setShareContent(info.social.shareComment);
        sharer.setShareTime((int) info.social.time);
        sharer.setUserId(info.social.sharer.getId());

        return sharer;
    }

    private static Track createTrack(ExploreInfo info) {
        Track track = new Track();
        // The track id is the shareId, the same id that cards compare against
        // PlayEvent.getShareId.
        track.setId(info.social.shareId);
        track.setName(info.music.getMusicName());

        // A favorited song plays from its local file when FavoriteManager reports one; otherwise,
        // and for songs not favorited, the stream is the cache proxy URL for the music URL.
        if (info.social.isFavorited) {
            String localMusicPath = FavoriteManager.getInstance().getIsReadyDownload(info.music.getMusicUrl());
            if (localMusicPath != null) {
                track.setStream(localMusicPath);
            } else {
                track.setStream(CacheProxyHelper.getInstance().getProxyUrl(info.music.getMusicUrl()));
            }
        } else {
            track.setStream(CacheProxyHelper.getInstance().getProxyUrl(info.music.getMusicUrl()));
        }

        // The unproxied music URL is kept apart from the stream that is actually played.
        track.setOriginalStream(info.music.getMusicUrl());
        track.setUrl(info.music.getAlbumUrl());
        track.setSinger(info.music.getSinger());
        track.setShareName(info.social.sharer.getNickname());

        return track;
    }

    private void stopMusic() {
        ((PlayerServiceDelegate) getActivity()).getPlayerService().stop();
    }

    /**
     * Playlist handed to the player service for songs started from this screen. It reports the
     * Nearby list type and grows itself while playing; its own isLoading guard is separate from
     * the fragment's.
     */
    private static class ExplorePlaylist extends BasePlaylist {
        private Boolean isLoading = false;

        public ExplorePlaylist() {
        }

        @Override
        public IPlaylist.ListType getListType() {
            return IPlaylist.ListType.Nearby;
        }

        @Override
        public void setPosition(int position) {
            // The parent's position is set before the load check, so an early return only skips
            // the fetch, never the position change.
            super.setPosition(position);

            // Loads more when the position is within the last two entries: with 7 entries the
            // threshold is 4, so positions 5 and 6 send a request.
            if (position > getTotalSize() - 3) {
                synchronized (isLoading) {
                    if (isLoading) {
                        return;
                    } else {
                        isLoading = true;
                    }
                }

                ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
                double latitude = location != null ? location.latitude : 0;
                double longtitude = location != null ? location.longitude : 0;
                // Same request as the fragment's getExploreMusics; entries loaded here go only
                // into this playlist and are not added to the pager.
                RequestApi.getNearbyMusics(4, latitude, longtitude, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        isLoading = false;
                        Gson gson = new Gson();
                        ResultBeans.LocationFeedm feedmData = gson.fromJson(response, ResultBeans.LocationFeedm.class);
                        List<ExploreInfo> infos = new LinkedList<>();
                        for (ResultBeans.LocationFeedmItem item : feedmData.v.data) {
                            // Items are converted and appended on the callback thread, without
                            // moving to the UI thread.
                            infos.add(Translation.createExploreInfo(item));
                        }

                        // The inherited musics list is created when still null, so the append
                        // below has a list to add to.
                        if (musics == null) {
                            musics = new ArrayList<>();
                        }
                        if (infos.size() > 0) {
                            musics.addAll(createEntries(infos));
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        isLoading = false;
                    }
                });
            }
        }
    }
}
