/*
 * Shows one shared song in detail: a header with the song, the sharer's note, the favorite and
 * recommend state and the view count, above a paged list of comments. onCreate reads the
 * MusicDetailInfo extra into info and builds every view from it. onStart then loads a page of
 * comments, refreshes the social counts from the server and reports a page view. Every network
 * callback writes its result into info and redraws through runOnUiThread. The play toggle talks to
 * a bound PlayerService and follows PlayEvent events posted on EventBus.
 */
package com.solnevia.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.BaseComment;
import com.solnevia.android.bean.BaseUser;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.AddCommentEvent;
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
import com.solnevia.android.service.LocationHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.profile.GuestProfileActivity;
import com.solnevia.android.util.Common;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.solnevia.android.widget.CircleBitmapDisplayer;
import com.solnevia.android.widget.ClickableTextView;
import com.solnevia.android.widget.NoUnderlineClickableSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;

/**
 * The launching intent must carry PARAMS_MUSIC_DETAIL_INFO. onStart and the show methods read
 * info.social and info.music without checking for null.
 */
public class MusicDetailActivity extends MiaActivity {

    private static final String TAG = "MusicDetailActivity";

    private static final int REQUEST_LOGIN = 1; // 未登录时跳转登录页的请求码

    // 详情页界面中评论的详细人信息
    private int commentId = 0;
    /**
     * commentId and commentIdNickname are the reply target for the next send. An id of 0 sends a
     * top-level comment. Tapping a row sets them, and a successful send resets the id to 0.
     */
    private String commentIdNickname = "";

    // 妙推列表最多显示的头像数
    private static final int MAX_ICON_COUNTS = 4;
    /**
     * The paging state. start is the last comment id, not an offset. size is the page length, and
     * hasMore stops requests once a short page arrives, loading while a page is on its way.
     */
    private int start = 0;
    private int size = 20;
    /**
     * With size 20, a page of 20 keeps hasMore true. A page of 13, or no list at all, clears
     * hasMore, and no later getComments call sends a request.
     */
    private boolean hasMore = true;
    /**
     * Stops a second request while a page is still loading, so repeated idle scroll events cannot
     * ask for the same start twice. It is cleared on both success and failure, on the UI thread.
     */
    private boolean loading = false;

    /**
     * When true, initView focuses the comment input as soon as the page opens.
     */
    private boolean isCommentModel = false;

    /**
     * The value of msg.what that mHandler acts on. arg1 of such a message picks delete or report.
     */
    private static final int CHOOSE_OPER_OK = 43;
    /**
     * One shared holder for the page's widgets. initView fills it, so nothing may touch these
     * fields before initView has run.
     */
    private ViewHolder holder = new ViewHolder();
    /**
     * The header is added to the comment ListView, so the song details scroll together with the
     * comments.
     */
    private View mHeadLayout;
    
    /**
     * Intent key for the Serializable MusicDetailInfo that fills info.
     */
    public static final String PARAMS_MUSIC_DETAIL_INFO = "MusicDetailInfo";
	public static final String PARAMS_COMMENT_MODEL = "CommentModel";
	/**
	 * Key of the result extra that returns the share id when the page closes by back.
	 */
	public static final String VALUE_SHARE_ID = "shareId";
    /**
     * The state the whole page shares. Server replies write into info.social and info.comments,
     * and the show methods and the adapter redraw from it.
     */
    private MusicDetailInfo info;
    
    /**
     * Built only when play is tapped while another share is playing. It holds a single entry for
     * this song.
     */
    private DetailPlaylist playlist;
    /**
     * Null until onServiceConnected sets it from the LocalBinder.
     */
    private PlayerService playerService;
    /**
     * Non-null once a bind was attempted. onDestroy unbinds only in that case.
     */
    private ServiceConnection serviceConnection;
    
	/**
	 * Parses the full share info and copies it into info.social, then redraws the header.
	 * sendMiaRecommend reuses this listener after a successful recommend.
	 */
	private RequestApi.ResponseListener getShareMusicShareInfoListener = new RequestApi.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            ResultBeans.MusicItemInfo music = gson.fromJson(response,
                    ResultBeans.MusicItemInfo.class);
            // Cleared before the refill, so a second call does not add the same avatars twice.
            info.social.infectList.clear();
            for (ResultBeans.InfectList infect : music.v.data.infectList) {
                BaseUser infectUser = new BaseUser();
                // uID, infectTotal, cComm and cView arrive as strings and are parsed with
                // Integer.valueOf. starCnt and shareCnt are assigned as they are.
                infectUser.setId(Integer.valueOf(infect.uID));
                infectUser.setIconUrl(infect.userpic);
                info.social.infectList.add(infectUser);
            }
            // The flags arrive as ints: 1 means true and any other value means false.
            info.social.isInfected = music.v.data.isInfected == 1;
            info.social.infectTotal = Integer.valueOf(music.v.data.infectTotal);
            info.social.isFavorited = music.v.data.star == 1;
            info.social.commentCount = Integer.valueOf(music.v.data.cComm);
            info.social.favoriteCount = music.v.data.starCnt;
            info.social.shareCount = music.v.data.shareCnt;
            info.social.pageview = Integer.valueOf(music.v.data.cView);

            // The model is changed in the callback, but views are only touched on the UI thread.
            // runOnUiThread runs the block at once if the caller is already on that thread.
            runOnUiThread(new Runnable() {
                @Override
				public void run() {
                    showPageview();
                    showCommentInfo();
                    showFavoriteInfo();
                    showInfectInfo();
                }
            });
        }

        @Override
        public void onFailed(int errCode, String errMsg) {
            // On failure the header keeps the values that came with the intent extra.
            Log.e(TAG, "Failed on getShareMusicShareInfo");
        }
    };

    /**
     * Created in onCreate after initView. It renders info.comments directly, so a change to that
     * list needs notifyDataSetChanged.
     */
    private CommentAdapter mAdapter;
	/**
	 * Created with no Looper argument, so it handles messages on the thread that builds the
	 * activity. It receives the choice made in the menu dialog.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHOOSE_OPER_OK: {
                    int delete = msg.arg1;

                    // arg1 of 0 deletes this share; any other value reports it. Either way only a
                    // tip is shown, and the page stays open.
                    if (delete == 0) {
                        RequestApi.deleteShareMusic(info.social.shareId, new RequestApi.ResponseListener() {
                            @Override
                            public void onSuccess(String response) {
                                runOnUiThread(new Runnable() {
                                    @Override
									public void run() {
                                        showTip("删除分享成功");
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int errCode, String errMsg) {
                                runOnUiThread(new Runnable() {
                                    @Override
									public void run() {
                                        showTip("删除分享失败");
                                    }
                                });
                            }
                        });
                    } else {
                        RequestApi.reportIllegal(info.social.shareId, new RequestApi.ResponseListener() {
                            @Override
                            public void onSuccess(String response) {
                                runOnUiThread(new Runnable() {
                                    @Override
									public void run() {
                                        showTip("举报成功");
                                    }
                                });
                            }

                            @Override
                            public void onFailed(int errCode, String errMsg) {
                                runOnUiThread(new Runnable() {
                                    @Override
									public void run() {
                                        showTip("举报失败");
                                    }
                                });
                            }
                        });
                    }
                    break;
                }
                
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);

        Intent data = getIntent();
        // When the extra is missing, info stays null.
        if (data.hasExtra(PARAMS_MUSIC_DETAIL_INFO)) {
            this.info = (MusicDetailInfo) data.getSerializableExtra(PARAMS_MUSIC_DETAIL_INFO);  
        }
        if (data.hasExtra(PARAMS_COMMENT_MODEL)) {
            this.isCommentModel = data.getBooleanExtra(PARAMS_COMMENT_MODEL, false);
        }
        
        initView();
        
        mAdapter = new CommentAdapter();
        holder.commentList.setAdapter(mAdapter);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with unregister in onStop, so the PlayEvent and AddCommentEvent handlers fire
        // only while the page is visible.
        EventBus.getDefault().register(this);

        getComments();
        
        RequestApi.getShareMusicShareInfo(info.social.shareId, info.social.infectId, getShareMusicShareInfoListener);

        // The view report sends the location that LocationHelper holds and passes a null listener,
        // so its result is ignored.
        ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
        RequestApi.reportViewMusic(info.social.infectId,
        			location.latitude, location.longitude, location.address, null);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Appends the next page of comments to info.comments, then moves start to the id of the last
     * comment held. It also switches the empty-state panel and the footer.
     */
    private void getComments() {
        if (hasMore && !loading) {
            loading = true;
            RequestApi.getMusicComments(info.social.shareId, start, size, new RequestApi.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    final ResultBeans.FeedDetailPing favData = gson.fromJson(response,
                            ResultBeans.FeedDetailPing.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            // For example, 20 requested and 13 returned marks the end.
                            if (favData.v.info == null || favData.v.info.size() < size) {
                                hasMore = false;
                            }
                            if (favData.v.info != null) {
                                for (ResultBeans.SFeedDetailPingItem item : favData.v.info) {
                                    info.comments.add(Translation.createBaseComment(item));
                                }
                            }
                            // For example, if the last of 33 comments has id 512, the next request
                            // starts at 512. With an empty list, start goes back to 0.
                            if (info.comments.size() == 0) {
                                start = 0;
                            } else {
                                int lastIndex = info.comments.size() - 1;
                                start = info.comments.get(lastIndex).getId();
                            }
                            
                            if (info.comments == null || info.comments.size() == 0) {
                                holder.noCommentLayout.setVisibility(View.VISIBLE);                     
                            } else {
                                holder.noCommentLayout.setVisibility(View.GONE);
                            }

                            mAdapter.notifyDataSetChanged();

                            // The footer is hidden once the last page has arrived.
                            if (!hasMore)
                                holder.loadMore.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    // hasMore is left unchanged, so the next idle scroll at the bottom tries the
                    // same page again.
                    runOnUiThread(new Runnable() {
                        @Override
						public void run() {
                            loading = false;
                            showTip("获取评论失败");
                        }
                    });
                }
            });
        }
    }


    /**
     * Picks between two format strings by count, each filled with the count. Html.fromHtml renders
     * any markup in those string resources.
     */
    private void showCommentCount() {
        if (info.social.commentCount > 0) {
            holder.commentCount.setText(Html.fromHtml(String.format(getString(R.string.comment_total_count), 
                    info.social.commentCount)));
        } else {
            holder.commentCount.setText(Html.fromHtml(String.format(getString(R.string.comment_zero_count), 
                    info.social.commentCount)));
        }
    }


    /**
     * BIND_AUTO_CREATE starts the service if needed. On connect, the toggle is synced only when
     * the share now playing is this one.
     */
    private void initPlayerService() {
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                playerService = ((PlayerService.LocalBinder) service).getService();
                if (isTheSameMusic()) {
                    holder.player.setChecked(playerService.isPlaying());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }


    private void showShareContentTextview() {
        // A null or empty note falls back to the default note string.
        String note = info.social.shareComment;
        if (note == null || note.equals("")) {
            note = getResources().getString(R.string.feed_default_note);
        }

        // 分享人物与留言
        String text = info.social.sharer.getNickname() + " : " + note;

        // 分享人昵称可点击
        List<ClickableTextView.ClickableWord> clickableWords = new LinkedList<ClickableTextView.ClickableWord>();

        NoUnderlineClickableSpan clickableSpan1 = new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUserProfile(info.social.sharer.getId(), info.social.sharer.getNickname());
            }
        };
        // The nickname is drawn bold and black and opens the sharer's profile when tapped.
        clickableSpan1.setColor(getResources().getColor(R.color.color_000000));
        clickableSpan1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        ClickableTextView.ClickableWord word1 = new ClickableTextView.ClickableWord(info.social.sharer.getNickname(),
                clickableSpan1);
        clickableWords.add(word1);

        holder.shareComment.setTextWithClickableWords(text, clickableWords);
    }

    /**
     * The extra keys "userid" and "usernick" are the same ones the comment avatars use.
     */
    private void openUserProfile(int userId, String nickname) {
        Intent itProfile = new Intent(MusicDetailActivity.this, GuestProfileActivity.class);
        itProfile.putExtra("userid", userId);
        itProfile.putExtra("usernick", nickname);
        startActivity(itProfile);
    }

    /**
     * Finds the widgets, adds the header and the footer, and wires every click. It then draws the
     * header from the intent data alone; the server refresh in onStart redraws it later.
     */
    private void initView() {
        holder.commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        holder.menu = (ImageButton) findViewById(R.id.llay_detail_menu);
        holder.commentButton = (Button) findViewById(R.id.detail_send);
        holder.back = (ImageButton) findViewById(R.id.llay_back);
        holder.commentInput = (EditText) findViewById(R.id.detail_comment_edit);
        holder.commentList = (ListView) findViewById(R.id.detail_list);
        
        // Inflated with no parent. The false in addHeaderView makes the header not selectable as a
        // list item.
        mHeadLayout = LayoutInflater.from(MusicDetailActivity.this).inflate(R.layout.header_music_detail, null);
        holder.commentList.addHeaderView(mHeadLayout, null, false);

        holder.musicName = (TextView) mHeadLayout.findViewById(R.id.detail_head_sing_name);
        holder.singer = (TextView) mHeadLayout.findViewById(R.id.detail_head_song_name);
        holder.shareComment = (ClickableTextView) mHeadLayout.findViewById(R.id.detail_head_note);
        holder.location = (TextView) mHeadLayout.findViewById(R.id.detail_head_address);
        holder.favorite = (ImageView) mHeadLayout.findViewById(R.id.detail_head_collect);
        holder.shareTime = (TextView) mHeadLayout.findViewById(R.id.detail_head_date);
        holder.cover = (ImageView) mHeadLayout.findViewById(R.id.music_cover_imageview);
        holder.player = (ToggleButton) mHeadLayout.findViewById(R.id.player_togglebutton);
        holder.noCommentLayout = (LinearLayout) mHeadLayout.findViewById(R.id.llay_empty); 

        holder.infectListLayout = (LinearLayout) mHeadLayout.findViewById(R.id.infect_list_layout);
        holder.infectLayout = mHeadLayout.findViewById(R.id.infect_section_layout);
        holder.infectButton = (ImageView) mHeadLayout.findViewById(R.id.infect_imageview); 
        holder.commentCount = (TextView) mHeadLayout.findViewById(R.id.detail_head_comment_cnt); 
        holder.favoriteText = (TextView) mHeadLayout.findViewById(R.id.favorite_text_textview);
        holder.pageview = (TextView) mHeadLayout.findViewById(R.id.detail_head_pageview);
        holder.noneInfect = (TextView) mHeadLayout.findViewById(R.id.none_infect_hint); 

        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hideDeleteButton = true;
                // The delete option is offered only when the logged-in user is the sharer; all
                // others see only report.
                if (UserManager.getInstance().isLogin()
                        && UserManager.getInstance().getUserId() == info.social.sharer.getId()) {
                    hideDeleteButton = false;
                }
                DetailDialogue dialog = new DetailDialogue(MusicDetailActivity.this, mHandler, hideDeleteButton);
                dialog.show();
            }
        });

        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMiaStar();
            }
        });

        // The ToggleButton has already flipped its checked state when onClick runs, so checked
        // means resume. If a different share is playing, the service playlist is replaced by a
        // single entry, played from position 0.
        holder.player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTheSameMusic()) { // 同样的音乐按钮判断
                    if (holder.player.isChecked()) {
                        playerService.resume();
                    } else {
                        playerService.pause();
                    }
                } else {
                    playlist = buildPlaylist();
                    playerService.setPlaylist(playlist);
                    playerService.setPosition(0);
                    playerService.play();
                }
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(); // 隐藏软键盘
                // The current reply target is sent with the comment. Guests go to login through
                // startActivity, not for a result.
                if (UserManager.getInstance().isLogin()) { // 用户已登录时
                    sendComment(commentId, commentIdNickname);
                } else {
                    Intent loginIntent = new Intent().setClass(MusicDetailActivity.this,
                            LoginOrRegisterActivity.class);
                    startActivity(loginIntent);
                }
            }
        });
        
        // The avatar row and the whole section both open the same dialog.
        holder.infectListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfectListPage();
            }
        });
        
        holder.infectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfectListPage();
            }
        });

        // 感染推荐
        holder.infectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMiaRecommend();
            }
        });

        // Mirrors onBackPressed: it returns the share id with RESULT_OK and finishes with the
        // slide-out animation.
        holder.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent data = new Intent();
                data.putExtra(VALUE_SHARE_ID, info.social.shareId);
                setResult(RESULT_OK, data);
                MusicDetailActivity.this.finish();
                MusicDetailActivity.this.overridePendingTransition(0, R.anim.push_right_out);
            }
        });

        // 评论输入框获得焦点时显示软键盘
        holder.commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Asks for the keyboard to show whenever the window has focus, once the input has
                // gained focus.
                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // The footer is added here, during initView, so it is in place before onCreate calls
        // setAdapter.
        initLoadMore();
        
        // 设置显示值
        showMusicInfo();
        showCommentInfo();
        showFavoriteInfo();
        showInfectInfo();
        if (this.isCommentModel == true) {
            showCommentModel();
        }
    }


    /**
     * Focusing the input triggers the focus listener, which requests the soft keyboard.
     */
    private void showCommentModel() {
        holder.commentInput.requestFocus();
    }

    /**
     * 加载更多
     */
    private void initLoadMore() {
        // The footer stays invisible until a load is triggered. Loading starts only when scrolling
        // stops with the last adapter position visible.
        holder.loadMore = LayoutInflater.from(this).inflate(R.layout.search_list_footer, null);
        holder.commentList.addFooterView(holder.loadMore);
        holder.loadMore.setVisibility(View.INVISIBLE);

        holder.commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // getAdapter here returns the wrapping adapter, which counts the header and the
                // footer. With 20 comments, the count is 22, so the check passes when position 21,
                // the footer, is visible.
                if (scrollState == SCROLL_STATE_IDLE && holder.commentList.getLastVisiblePosition() == holder.
                        commentList.getAdapter().getCount() - 1) {
                    if (hasMore) {
                        holder.loadMore.setVisibility(View.VISIBLE);
                        getComments();
                    } else {
                        holder.loadMore.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void showMusicInfo() {
        holder.musicName.setText(info.music.getMusicName());
        // The leading spaces set the singer apart from the song name shown before it.
        holder.singer.setText("  " + info.music.getSinger());
        holder.location.setText(info.social.location);
        holder.shareTime.setText(Common.getProperTimeString(info.social.time));

        showCover();
        showShareContentTextview();
        showPageview();
    }
    
    /**
     * Called again from the share info refresh, so the count follows the server value.
     */
    private void showPageview() {
        holder.pageview.setText(String.valueOf(info.social.pageview));
    }
    
    private void showCover() {
        // Covers are cached on disk only, not in memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(info.music .getAlbumUrl(), 
                holder.cover, options);
    }

    /**
     * Re-run after each share info refresh, so a login made elsewhere is picked up. Guests get
     * TYPE_NULL, so the field takes no typed text.
     */
    private void showCommentInfo() {
        showCommentCount();
        if (UserManager.getInstance().isLogin()) {
            holder.commentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            holder.commentInput.setInputType(InputType.TYPE_NULL);
        }
    }

    private void showFavoriteInfo() {
        showFavoriteIcon(); 
        // The count is followed by a fixed suffix. A count above zero is drawn black; zero is
        // drawn gray.
        holder.favoriteText.setText(info.social.favoriteCount + "人收藏");
        if (info.social.favoriteCount > 0) {
            holder.favoriteText.setTextColor(getResources().getColor(R.color.color_000000));
        } else {
            holder.favoriteText.setTextColor(getResources().getColor(R.color.color_808080));
        }
    }

    /**
     * Also called alone in the failure paths of sendMiaStar. There it redraws the icon from the
     * unchanged isFavorited flag.
     */
    private void showFavoriteIcon() {
        if (info.social.isFavorited == false) {
            holder.favorite.setImageResource(R.drawable.favorite_no_icon);
        } else {
            holder.favorite.setImageResource(R.drawable.favorite_yes_icon);
        }
    }

    private void showInfectInfo() {
        showInfectList();
        showInfectIcon();
    }


    private void showInfectIcon() {
        if (info.social.isInfected) {
            holder.infectButton.setImageResource(R.drawable.infect_yes_icon);
        } else {
            holder.infectButton.setImageResource(R.drawable.infect_no_icon);
        }
    }

    /**
     * An empty list shows the hint. Otherwise the row is rebuilt from scratch: removeAllViews
     * keeps a refresh from stacking avatars. At most MAX_ICON_COUNTS avatars are shown, followed
     * by the total.
     */
    private void showInfectList() {
        if (info.social.infectList.size() == 0) {
            holder.noneInfect.setVisibility(View.VISIBLE);
        } else {
            holder.noneInfect.setVisibility(View.GONE);
            holder.infectListLayout.removeAllViews();
            int iconSize = getResources().getDimensionPixelSize(R.dimen.infect_icon_size);
            int smallRingSize = getResources().getDimensionPixelSize(
                    R.dimen.icon_small_ring);
            int ringColor = getResources().getColor(R.color.gray);
            int finalDimensMargin = getResources().getDimensionPixelSize(
                    R.dimen.radio_card_infect_horizontal_margin);

            if (info.social.infectList != null && info.social.infectList.size() > 0) {
                holder.infectListLayout.setVisibility(View.VISIBLE);
                int size;
                // For example, with 7 avatars in the list and infectTotal 12, four avatars are
                // shown, then the total text with 12.
                if (info.social.infectList.size() <= MAX_ICON_COUNTS) {
                    size = info.social.infectList.size();
                } else {
                    size = MAX_ICON_COUNTS;
                }

                for (int i = 0; i < size; i++) {
                    LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(
                            iconSize,
                            iconSize);
                    imParams.setMargins(0, 0, finalDimensMargin, 0);
                    ImageView ivHead = new ImageView(this);
                    ivHead.setLayoutParams(imParams);

                    // The avatars are drawn round with a thin gray ring, are not kept in memory,
                    // and use the default profile image while loading, on failure or when the URL
                    // is empty.
                    DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.profile_user_default)
                            .showImageForEmptyUri(R.drawable.profile_user_default)
                            .showImageOnFail(R.drawable.profile_user_default)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .displayer(new CircleBitmapDisplayer(ringColor, smallRingSize))
                            .considerExifParams(true)
                            .build();

                    holder.infectListLayout.addView(ivHead);
                    ImageLoader.getInstance().displayImage(info.social.infectList.get(i).getIconUrl(), ivHead,
                            options1);
                }
                TextView tvTip = new TextView(this);
                tvTip.setText(info.social.infectTotal + "人妙推");
                tvTip.setTextSize(15);

                tvTip.setTextColor(getResources().getColor(R.color.color_808080));
                holder.infectListLayout.addView(tvTip);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerService == null) {
            initPlayerService();
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        Intent data = new Intent();
        data.putExtra(VALUE_SHARE_ID, info.social.shareId);
        setResult(RESULT_OK, data);
        MusicDetailActivity.this.finish();
        MusicDetailActivity.this.overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * Stores the reply target that the send button uses. A null nickname gives the plain hint.
     */
    private void showCommentInputLayout(int commentId, String nickname) {
        this.commentId = commentId;
        this.commentIdNickname = nickname;
        if (nickname != null) {
            holder.commentInput.setHint(getString(R.string.reply_comment_hint) + nickname);
        } else {
            holder.commentInput.setHint("说说你的想法");
        }

        showCommentModel();

        // 增加打开或者收起输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void openInfectListPage() {
        InfectListDialogue spreDialogue = new InfectListDialogue(this, 
                info.social.shareId, info.social.infectTotal);
        spreDialogue.setCanceledOnTouchOutside(true);
        spreDialogue.show();
    }
    
    /**
     * Reads the share id from the sticky PlayEvent. A missing event or id 0 means nothing is
     * playing. For example, a sticky id of 37 and info.social.shareId 37 gives true.
     */
    private boolean isTheSameMusic() {
        boolean same = false;

        if (info != null && info.social != null) {
            int currentShareId = 0;
            PlayEvent event = EventBus.getDefault().getStickyEvent(
                    PlayEvent.class);
            if (event != null) {
                currentShareId = event.getShareId();
            }
            if (currentShareId != 0 && currentShareId == info.social.shareId) {
                same = true;
            }
        }

        return same;
    }

    /**
     * Reads info.comments directly and keeps no copy of its own. Row views are recycled through
     * the inner ViewHolder kept as each row's tag.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CommentAdapter() {
            inflater = LayoutInflater.from(MusicDetailActivity.this);
        }

        public void setData(List<String> data) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (info.comments == null) ? 0 : info.comments.size();
        }

        @Override
        public Object getItem(int position) {
            return (info.comments == null) ? null : info.comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BaseComment item = info.comments.get(position);
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.comment_item, null);
                viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
                viewHolder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
                viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.comment_time_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, as the row's, so a recycled row's avatar opens the writer it shows.
            viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itProfile = new Intent(MusicDetailActivity.this, GuestProfileActivity.class);
                    itProfile.putExtra("userid", item.getUserId());
                    itProfile.putExtra("usernick", item.getNickname());
                    startActivity(itProfile);
                }
            });

            // Comment avatars are cached in memory as well as on disk, unlike the header avatars.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.profile_user_default)
                    .showImageForEmptyUri(R.drawable.profile_user_default)
                    .showImageOnFail(R.drawable.profile_user_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer())
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(item.getIconUrl(), viewHolder.ivHead, options);
            viewHolder.tvNick.setText(item.getNickname());
            viewHolder.tvComment.setText(item.getComment());
            viewHolder.tvTime.setText(Common.getProperTimeString(item.getTimestamp()));

            // Tapping a row makes that comment the reply target and opens the input with its
            // writer's name in the hint.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentInputLayout(item.getId(), item.getNickname());
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public ImageView ivHead;
            public TextView tvNick;
            public TextView tvComment;
            public TextView tvTime;
        }
    }

    /**
     * Guests go to login. Otherwise the call adds or removes the favorite according to the current
     * flag. On success the flag and count change locally by one rather than being fetched again.
     */
    private void sendMiaStar() {
        if (!UserManager.getInstance().isLogin()) {
            Intent loginIntent = new Intent().setClass(MusicDetailActivity.this, LoginOrRegisterActivity.class);
            startActivityForResult(loginIntent, REQUEST_LOGIN);
        } else {
            if (!info.social.isFavorited) {
                RequestApi.addFavoriteMusic(info.social.shareId, new RequestApi.ResponseListener() {
                    @Override
					public void onSuccess(String response) {
                        runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                info.social.isFavorited = true;
                                info.social.favoriteCount++;
                                showFavoriteInfo();
                                showTip(getResources().getString(
                                        R.string.star_yes_ok));
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                showFavoriteIcon();
                                showTip(getString(R.string.add_star_failed));
                            }
                        });
                    }
                });
            } else {
                // Removal sends the share id as a string together with the music URL.
                RequestApi.deleteFavoriteMusic(String.valueOf(info.social.shareId), info.music.getMusicUrl(), new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                info.social.isFavorited = false;
                                info.social.favoriteCount--;
                                showFavoriteInfo();
                                showTip(getResources().getString(
                                        R.string.star_no_ok));
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                showFavoriteIcon();
                                showTip("取消收藏失败");
                            }
                        });
                    }
                });

            }
        }
    }

    /**
     * A user can recommend a share only once. On success the share info is fetched again, so the
     * avatars, the total and the icon come from the server. On failure the server's message is
     * shown.
     */
    private void sendMiaRecommend() {
        if (!UserManager.getInstance().isLogin()) {
            Intent loginIntent = new Intent().setClass(MusicDetailActivity.this, LoginOrRegisterActivity.class);
            startActivityForResult(loginIntent, REQUEST_LOGIN);
        } else {
            if (info.social.isInfected) {
                showTip("你已经妙推过啦！");
            } else {
                ResultBeans.MapResult location = LocationHelper.getInstance().getLocation();
            	RequestApi.infectMusic(info.social.infectId,
            			location.latitude, location.longitude, location.address, 
            			new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip("妙推成功");
                            }
                        });
                        // Called from the callback itself. The listener already moves its redraw
                        // onto the UI thread.
                        RequestApi.getShareMusicShareInfo(info.social.shareId, info.social.infectId,
                                getShareMusicShareInfoListener);
                    }

                    @Override
                    public void onFailed(int errCode, final String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                showTip(errMsg);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * A favorited song whose download FavoriteManager reports ready plays from the local path.
     * Every other case streams through the CacheProxyHelper proxy URL, and the original URL is
     * kept as well.
     */
    private Track buildTrack(MusicDetailInfo item) {
        Track track = new Track();
        track.setId(item.music.getMusicId());
        track.setName(item.music.getMusicName());
        if (item.social.isFavorited) {
            String localPath = FavoriteManager.getInstance().getIsReadyDownload(item.music.getMusicUrl());
            if (localPath != null) {
                track.setStream(localPath);
            } else {
                track.setStream(CacheProxyHelper.getInstance().getProxyUrl(item.music.getMusicUrl()));
            }
        } else {
            track.setStream(CacheProxyHelper.getInstance().getProxyUrl(item.music.getMusicUrl()));
        }
        track.setOriginalStream(item.music.getMusicUrl());
        track.setUrl(item.music.getAlbumUrl());
        track.setSinger(item.music.getSinger());
        track.setShareName(item.social.sharer.getNickname());
        return track;
    }

    @Override
	public void setFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
    }

    /**
     * The text is trimmed, so input made only of spaces counts as empty and is rejected with a
     * toast.
     */
    private void sendComment(final int commentId, final String nickname) {
        final String content = holder.commentInput.getText().toString().trim();

        if (content.isEmpty()) {
            Toast.makeText(MusicDetailActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestApi.commentShareMusic(info.social.shareId, commentId,
                content, new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The fields are reset, but the commentId and nickname captured as final
                        // parameters keep their values, so the reply prefix below still names the
                        // right person.
                        MusicDetailActivity.this.commentId = 0;
                        MusicDetailActivity.this.commentIdNickname = null;

                        runOnUiThread(new Runnable() {
                            @Override
							public void run() {
                                info.social.commentCount++;
                                showCommentCount();

                                BaseComment item = new BaseComment();
                                // The locally added comment gets id 0 and goes to the front of the
                                // list. start is read from the last item, so paging still
                                // continues after the oldest comment loaded.
                                item.setId(0);
                                if (commentId != 0) {
                                    item.setComment("回复" + nickname + "：" + content);
                                } else {
                                    item.setComment(content);
                                }
                                UserManager.User user = UserManager.getInstance().getUser();
                                item.setUserId(user.userId);
                                item.setNickname(user.nickname);
                                item.setIconUrl(user.iconUrl);
                                item.setTimestamp(System.currentTimeMillis());
                                // The new comment shows at once, without reloading the list from
                                // the server.
                                info.comments.add(0, item);

                                holder.commentInput.setText("");
                                holder.commentInput.setHint("说说你的想法");

                                if (info.comments == null || info.comments.size() == 0) {
                                    holder.noCommentLayout.setVisibility(View.VISIBLE);
                                } else {
                                    holder.noCommentLayout.setVisibility(View.GONE);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTip("评论失败");
                            }
                        });
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void stopMusic() {
        playerService.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Shows the message as a snackbar inside the detail action bar container.
     */
    private void showTip(String tip) {
        MyUtils.showSnackBar(MusicDetailActivity.this, tip, getResources().
                getString(R.string.snack_before_color), getResources().getString(
                R.string.snack_after_color), 0,
                LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
                (ViewGroup) findViewById(R.id.detail_actionbar));
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Uses the input's window token, so this works whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(holder.commentInput.getWindowToken(),
                0);
    }

    /**
     * Follows EventBus's onEventMainThread naming, so it runs on the main thread. Start, pause,
     * resume and stop change the toggle only for this share. Error and finish uncheck it whatever
     * the share.
     */
    public void onEventMainThread(PlayEvent event) {
        switch (event.getState()) {
            case OnStart:
                if (info.social.shareId == event.getShareId()) {
                    holder.player.setChecked(true);
                }
                break;
            case OnPause:
                if (info.social.shareId == event.getShareId()) {
                    holder.player.setChecked(false);
                }
                break;
            case OnResume:
                if (info.social.shareId == event.getShareId()) {
                    holder.player.setChecked(true);
                }
                break;
            case OnStop:
                if (info.social.shareId == event.getShareId()) {
                    holder.player.setChecked(false);
                }
                break;
            case OnError:
                holder.player.setChecked(false);
                break;
            case OnFinish:
                holder.player.setChecked(false);
                break;

            default:
                break;
        }
    }

    /**
     * Only shows a tip. The comment list is not touched here.
     */
    public void onEventMainThread(AddCommentEvent event) {
        showTip("评论成功");
    }
    
    /**
     * Returns null when info is null. Otherwise it builds a one-entry playlist pairing the track
     * with its sharer.
     */
    private DetailPlaylist buildPlaylist() {
        DetailPlaylist playlist;
        if (info == null) {
            playlist = null;
        } else {
            playlist = new DetailPlaylist();
            PlaylistEntry entry = new PlaylistEntry();
            entry.setTrack(buildTrack(info));
            entry.setSharer(buildSharer(info));
            playlist.addPlaylistEntry(entry);
        }
        return playlist;
    }
    
    private Sharer buildSharer(MusicDetailInfo item) {
        Sharer sharer = new Sharer();
        sharer.setShareId(item.social.shareId);
        sharer.setInfectId(item.social.infectId);
        sharer.setIsInfected(item.social.isInfected);
        sharer.setIsStored(item.social.isFavorited);
        sharer.setSharerName(item.social.sharer.getNickname());
        sharer.setLocation(item.social.location);
        sharer.setShareContent(item.social.shareComment);
        // The share time is narrowed to int with a cast.
        sharer.setShareTime((int) item.social.time);
        sharer.setUserId(item.social.sharer.getId());
        return sharer;
    }
    
    /**
     * Differs from BasePlaylist only by reporting ListType.Detail.
     */
    private class DetailPlaylist extends BasePlaylist {
        @Override
        public IPlaylist.ListType getListType() {
            return IPlaylist.ListType.Detail;
        }
    }
    
    /**
     * Widgets of the page and its header, filled in initView and initLoadMore.
     */
    private class ViewHolder {
        public RelativeLayout commentLayout;
        public ListView commentList;
        public EditText commentInput;
        public View loadMore;
        public ImageButton menu;
        public Button commentButton;
        public ImageButton back;
        public TextView musicName;
        public TextView singer;
        public ClickableTextView shareComment;
        public TextView location;
        public ImageView favorite;
        public TextView shareTime;
        public ImageView cover;
        public ToggleButton player;
        public LinearLayout noCommentLayout; 
        public LinearLayout infectListLayout; 
        public View infectLayout; 
        public ImageView infectButton; 
        public TextView commentCount; 
        public TextView favoriteText; 
        public TextView noneInfect;
        public TextView pageview; 
    }
}
