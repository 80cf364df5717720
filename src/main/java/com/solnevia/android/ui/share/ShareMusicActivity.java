/*
 * Screen for composing a music share: when launched with the searchResult extra set to true it
 * takes the chosen song from intent extras, shows it, fetches its details to reload the cover and
 * opens the keyboard for a note. The user can preview the song through a PlayerService, attach a
 * location that arrives as an EventBus MapResult, and post the share to the server. onStart
 * registers with EventBus and binds the service, and onStop undoes both and also stops playback
 * when the service holds a Search-type playlist, which is the type this screen builds. The play
 * button follows PlayEvents only while the service's current track id matches the chosen song. The
 * map panel's visibility depends on whether the soft keyboard is shown and whether the user has
 * deleted the location.
 */
package com.solnevia.android.ui.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.solnevia.android.R;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.Constants;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.CacheProxyHelper;
import com.solnevia.android.service.LocationHelper;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MiaActivity;
import com.solnevia.android.util.LocalDisplay;
import com.solnevia.android.util.MyUtils;
import com.solnevia.android.widget.ListenKeyboardLayout;
import com.solnevia.android.widget.ShareImageView;
import com.solnevia.android.widget.SquareImageForShare;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class ShareMusicActivity extends MiaActivity
        implements View.OnClickListener, ListenKeyboardLayout.OnSoftKeyboardListener {
    private static final String TAG = "ShareMusicActivity";

    /**
     * Set only once the binding connects and cleared in onStop, so every use must allow for null.
     */
    private PlayerService playerService;
    private ServiceConnection serviceConnection;
    /**
     * Holds the one-track playlist built in onPlayClick when the chosen song is not already the
     * service's current track.
     */
    private SharePlaylist playlist;
    /**
     * Supplies the proxy stream URL that buildTrack gives the track, while the raw music URL is
     * kept as its original stream.
     */
    private CacheProxyHelper cacheProxyHelper = CacheProxyHelper.getInstance();

    private TextView mHeadGo;
    private View mAddLayout;
    private SquareImageForShare mProgressLayout;
    private View mAlumnLayout;
    private TextView mMyName;
    private EditText mEditNote;
    private View mMapLayout;
    private ImageButton mDelMap;
    private ShareImageView mMusicImage;

    /**
     * Request code for the search screen, checked in onActivityResult.
     */
    private static final int REQUEST_SEARCH_MUSIC = 0;
    private ToggleButton mPlayButton;

    // 从搜索页返回数据的键
    public static final String SEARCH_KEY_RESULT = "searchResult";
    public static final String SEARCH_KEY_TYPE = "type";
    public static final String SEARCH_KEY_SID = "sid";
    public static final String SEARCH_KEY_SINGER = "ssinger";
    public static final String SEARCH_KEY_SNAME = "singerName";
    public static final String SEARCH_KEY_MIMG = "coverUrl";
    public static final String SEARCH_KEY_MUSIC_URL = "musicUrl";
    public static final String SEARCH_KEY_PLAYING = "playing";

    // 用户选择的要分享的歌曲的信息
    private ResultBeans.DetailMusicItem musicInfo = null;

    // 用户选择的要关联的地图的信息
    private ResultBeans.MapResult mMapInfo = null;

    // 因为地图显示界面可以被隐藏，故用该变量记录是否隐藏
    private boolean mIsMapHide = false;

    private void initPlayerService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to PlayerService.LocalBinder, so this works only for a
                // service running in the same process.
                playerService = ((PlayerService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        // BIND_AUTO_CREATE starts the service if it is not already running; the connection arrives
        // later, so playerService stays null for now.
        this.bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_music);
        initView();
        LocationHelper.getInstance().start();
        Intent it = getIntent();
        // Without the searchResult extra no song is loaded, musicInfo stays null and Go stays
        // disabled.
        if (it != null && it.getBooleanExtra(SEARCH_KEY_RESULT, false)) {
            initAfterSearch(it);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        ListenKeyboardLayout rl = (ListenKeyboardLayout) findViewById(R.id.new_share_root);
        rl.setOnSoftKeyboardListener(this);
        View back = findViewById(R.id.new_share_back_button);
        back.setOnClickListener(this);
        mHeadGo = (TextView) findViewById(R.id.new_share_go);
        mHeadGo.setOnClickListener(this);
        // Go stays disabled until initAfterSearch has filled musicInfo, since onGoClick reads
        // musicInfo.mid.
        setGoEnable(false);
        mAddLayout = findViewById(R.id.new_share_add_layout);
        mAddLayout.setOnClickListener(this);
        mAlumnLayout = findViewById(R.id.new_share_alumn_layout);
        mAlumnLayout.setVisibility(View.GONE);
        mProgressLayout = (SquareImageForShare) findViewById(R.id.new_share_progressbar);
        mProgressLayout.setImage(R.drawable.search_alumn_default);
        mProgressLayout.setColor("#ff0592d4");
        mProgressLayout.setProgress(0.0);
        mProgressLayout.setWidth(0);
        mProgressLayout.setClearOnHundred(true);
        mProgressLayout.drawOutline(true);
        mMusicImage = mProgressLayout.getImageView();
        mPlayButton = (ToggleButton) findViewById(R.id.new_share_alumn_button);
        mPlayButton.setOnClickListener(this);
        mMyName = (TextView) findViewById(R.id.new_share_my_name);
        // The nickname is shown with a trailing colon, as the prefix of the note field.
        mMyName.setText(UserManager.getInstance().getNickname() + ":");
        mEditNote = (EditText) findViewById(R.id.new_share_snote);
        // 悬浮地图初始化
        mMapLayout = findViewById(R.id.new_share_map_layout);
        mMapLayout.setVisibility(View.GONE);
        mDelMap = (ImageButton) findViewById(R.id.new_share_map_delete);
        mDelMap.setOnClickListener(this);
        Button backToSearch = (Button) findViewById(R.id.back_to_search_imagebutton);
        backToSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInputMethod();
                // Finishes with RESULT_CANCELED, while the header back button finishes with
                // RESULT_OK.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setGoEnable(boolean enable) {
        mHeadGo.setEnabled(enable);
        if (enable) {
            mHeadGo.setTextColor(getResources().getColor(R.color.black));
        } else {
            mHeadGo.setTextColor(getResources().getColor(R.color.color_808080));
        }
    }

    /** 处理地图定位回调 */
    public void onEventMainThread(ResultBeans.MapResult mr) {
        // The latest location always replaces the stored one, even while the map panel is hidden,
        // but onGoClick sends it only if the user has not deleted it.
        mMapInfo = mr;
        // A map the user deleted stays hidden, as onHidden keeps it.
        if (!IsMapHide()) {
            mMapLayout.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.new_share_map_info)).setText(mr.address);

    }

    private void showSnackTip(final String text) {
        MyUtils.showSnackBar(this, text,
                getResources().getString(R.string.snack_before_color),
                getResources().getString(R.string.snack_after_color),
                0,
                LocalDisplay.dp2px(Constants.SNACK_HEIGHT),
                (ViewGroup) findViewById(R.id.new_share_head_layout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SEARCH_MUSIC:
                // When the search screen ends with RESULT_OK this screen also finishes with
                // RESULT_OK; any other result leaves it open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void initAfterSearch(Intent it) {
        if (it != null) {
            musicInfo = new ResultBeans.DetailMusicItem();
            // A missing song id becomes -1.
            musicInfo.mid = it.getIntExtra(SEARCH_KEY_SID, -1);
            musicInfo.singerName = it.getStringExtra(SEARCH_KEY_SINGER);
            musicInfo.name = it.getStringExtra(SEARCH_KEY_SNAME);
            musicInfo.purl = it.getStringExtra(SEARCH_KEY_MIMG);
            musicInfo.murl = it.getStringExtra(SEARCH_KEY_MUSIC_URL);

            findViewById(R.id.new_share_for_assist).setVisibility(View.GONE);
            findViewById(R.id.new_share_ss_internal_layout).setVisibility(View.VISIBLE);
            mAddLayout.setVisibility(View.GONE);
            mAlumnLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.new_share_singer_name)).setText(musicInfo.singerName);
            ((TextView) findViewById(R.id.new_share_song_name)).setText(musicInfo.name);
            // Only the cover URL from the server reply is used; musicInfo keeps the values from
            // the intent, and a failed request is ignored.
            RequestApi.getMusicInfo(musicInfo.mid, new RequestApi.ResponseListener() {
                @Override
                public void onSuccess(final String response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is parsed on the UI thread, and a reply without v.info
                            // leaves the cover and keyboard as they are.
                            Gson gson = new Gson();
                            ResultBeans.DetailMusicItem mi = gson
                                    .fromJson(response, ResultBeans.DetailMusic.class).v.info;
                            if (mi != null) {
                                loadAlbumImage(mi.purl);
                                showInputEdit();
                            }
                        }
                    });
                }

                @Override
                public void onFailed(int errCode, String errMsg) {

                }
            });

            // The cover is shown at once from the intent's URL and is loaded again if the server
            // reply brings one.
            loadAlbumImage(musicInfo.purl);
            // 进行播放按钮的初始化
            if (isCurrentMusic(musicInfo)) {
                if (playerService.isPlaying()) {
                    mPlayButton.setChecked(true);
                } else {
                    mPlayButton.setChecked(false);
                }
            } else {
                mPlayButton.setChecked(false);
            }
            // 自动弹出输入键盘，并且可以编辑
            setGoEnable(true);
            mEditNote.setFocusable(true);
            mEditNote.setFocusableInTouchMode(true);
            mEditNote.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current state rather than forcing it open.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 弹出输入框并获得输入焦点
    private void showInputEdit() {
        mEditNote.setFocusable(true);
        mEditNote.setFocusableInTouchMode(true);
        mEditNote.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows, not toggles: initAfterSearch has already opened the keyboard.
        imm.showSoftInput(mEditNote, 0);
    }

    private boolean isCurrentMusic(ResultBeans.DetailMusicItem dmi) {
        if (playerService == null || dmi == null) {
            return false;
        }
        // The selected song counts as current when the id of the service's entry at its current
        // position equals the song's mid.
        IPlaylist playlist = playerService.getPlaylist();
        if (playlist != null) {
            PlaylistEntry entry = playlist.getEntryById(playlist.getPosition());
            return entry.getTrack().getId() == dmi.mid;
        }

        return false;
    }

    // 加载专辑图片
    private void loadAlbumImage(String url) {
        // Every stage (loading, empty URL, failure) shows the same default cover.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.search_alumn_default)
                .showImageForEmptyUri(R.drawable.search_alumn_default)
                .showImageOnFail(R.drawable.search_alumn_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        ImageLoader.getInstance().displayImage(
                url,
                mMusicImage,
                options);
    }

    private void hideInputMethod() {
        View v = getCurrentFocus();
        // Does nothing if no view has focus, since the keyboard is hidden through that view's
        // window token.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void showInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_share_back_button:
                hideInputMethod();
                // Back finishes with RESULT_OK, the same result as a completed share.
                setResult(RESULT_OK);
                finish();
                break; // 返回
            case R.id.new_share_go:
                onGoClick();
                break;
            case R.id.new_share_add_layout:
                onShareImgClick();
                break; // 选择歌曲
            case R.id.new_share_alumn_button:
                onPlayClick();
                break; // 播放
            case R.id.new_share_map_delete:
                onDelMapClick();
                break; // 删除地图
            default:
                break;
        }
    }

    private void onPlayClick() {
        // If the chosen song is already the service's current track, the press toggles pause and
        // play; otherwise a new one-track playlist replaces the service's list and starts playing.
        // The button's checked state is then driven by PlayEvents.
        if (isCurrentMusic(musicInfo)) {
            if (playerService.isPlaying()) {
                playerService.pause();
            } else {
                playerService.play();
            }
        } else {
            playlist = buildPlaylist();
            // When the service is not connected yet, the playlist is built but the press has no
            // effect on playback.
            if (null != playerService) {
                playerService.setPlaylist(playlist);
                playerService.play();
            }
        }
    }

    // 点击确定键后发送信息给服务器
    private void onGoClick() {
        String note = mEditNote.getText().toString().trim();
        // An empty or all-whitespace note is replaced by the default note string.
        if (note.isEmpty()) {
            note = getResources().getString(R.string.feed_default_note);
        }
        double lat = 0, lon = 0;
        String locDesc = "";

        // If the location was deleted, or no MapResult has arrived yet, the share is sent with
        // latitude 0, longitude 0 and an empty address.
        if (!IsMapHide()) {
            lat = mMapInfo != null ? mMapInfo.latitude : 0;
            lon = mMapInfo != null ? mMapInfo.longitude : 0;
            locDesc = mMapInfo != null ? mMapInfo.address : "";
        }

        // Both replies come back off the UI thread and are posted to it; success closes the screen
        // with RESULT_OK and failure keeps it open with a snackbar carrying the server's message.
        RequestApi.shareMusic(musicInfo.mid, note, locDesc, lat, lon,
                new RequestApi.ResponseListener() {
                    @Override
                    public void onSuccess(final String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideInputMethod();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode, final String errMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSnackTip(errMsg);
                            }
                        });
                    }
                });

    }

    // 到搜索页面选择歌曲
    private void onShareImgClick() {
        // Its result is handled in onActivityResult under REQUEST_SEARCH_MUSIC.
        Intent it = new Intent(this, SearchMusicActivity.class);
        startActivityForResult(it, REQUEST_SEARCH_MUSIC);
    }

    // 删除地图，之后发送museinfo不再带地图信息
    private void onDelMapClick() {
        mMapLayout.setVisibility(View.GONE);
        // Nothing in this class sets the flag back to false, so a deleted location stays gone for
        // the rest of this screen's life.
        setMapHide(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means MapResult and PlayEvent are
        // handled only while the screen is visible.
        EventBus.getDefault().register(this);
        // playerService is null after every onStop, so each onStart binds again.
        if (playerService == null) {
            initPlayerService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playerService != null && playerService.getPlaylist() != null
                && playerService.getPlaylist().getListType() == IPlaylist.ListType.Search) {
            playerService.stop();
        }
        EventBus.getDefault().unregister(this);
        if (serviceConnection != null) {
            // Unbound even before onServiceConnected came; playerService is cleared so the next
            // onStart binds again.
            unbindService(serviceConnection);
            playerService = null;
        }
    }

    @Override
    public void onShown() {
        // The map panel is hidden while the keyboard is up.
        mMapLayout.setVisibility(View.GONE);
        mEditNote.setCursorVisible(true);
    }

    @Override
    public void onHidden() {
        if (!IsMapHide()) {
            mMapLayout.setVisibility(View.VISIBLE);
        }
        mEditNote.setCursorVisible(false);

    }

    /**
     * Written only by onDelMapClick and read by the map callback, the keyboard callbacks and
     * onGoClick.
     */
    private void setMapHide(boolean hide) {
        mIsMapHide = hide;
    }

    private boolean IsMapHide() {
        return mIsMapHide;
    }

    // 根据播放状态更新播放按钮
    public void onEventMainThread(PlayEvent ev) {
        // Start and resume check the button, while finish, error, stop and pause uncheck it, but
        // only when the service's current track is the chosen song; events for other tracks leave
        // the button alone.
        switch (ev.getState()) {
            case OnStart:
                if (isCurrentMusic(musicInfo)) {
                    mPlayButton.setChecked(true);
                }
                break;

            case OnFinish:
            case OnError:
            case OnStop:
            case OnPause:
                if (isCurrentMusic(musicInfo)) {
                    mPlayButton.setChecked(false);
                }
                break;
            case OnResume:
                if (isCurrentMusic(musicInfo)) {
                    mPlayButton.setChecked(true);
                }
                break;
        }
    }

    private SharePlaylist buildPlaylist() {
        SharePlaylist playlist;
        // Returns null when no song has been chosen, so the service then receives a null playlist.
        if (musicInfo == null) {
            playlist = null;
        } else {
            playlist = new SharePlaylist();
            PlaylistEntry entry = new PlaylistEntry();
            entry.setTrack(buildTrack(musicInfo));
            playlist.addPlaylistEntry(entry);
        }
        return playlist;
    }

    /**
     * The track id is the song's mid, which is what isCurrentMusic later compares against, and the
     * share name is left empty.
     */
    private Track buildTrack(ResultBeans.DetailMusicItem dmi) {
        Track track = new Track();
        track.setId(dmi.mid);
        track.setName(dmi.name);
        track.setStream(cacheProxyHelper.getProxyUrl(dmi.murl));
        track.setOriginalStream(dmi.murl);
        track.setUrl(dmi.purl);
        track.setSinger(dmi.singerName);
        track.setShareName("");
        return track;
    }

    /**
     * Reports the Search list type, which is how onStop knows the service is playing this screen's
     * preview.
     */
    private class SharePlaylist extends BasePlaylist {

        @Override
        public IPlaylist.ListType getListType() {
            return IPlaylist.ListType.Search;
        }
    }
}
