/*
 * Runs music playback as a bound Android service that binders hand to clients through
 * getService(). Callers set a playlist and a position, then call play(), next() or prev(). play()
 * picks a path based on the connection state and the playlist type, and only _play() hands a track
 * to the engine. Engine callbacks come back through mLocalEngineListener, which posts PlayEvent
 * state over EventBus, holds a Wi-Fi lock while a track runs and fills the notification. Calls,
 * audio focus, headset unplug and notification buttons all drive the same pause, resume, stop,
 * next and prev methods. The phone and focus pause flags persist in SharedPreferences.
 */
package com.solnevia.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solnevia.android.R;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.event.HeadsetEvent;
import com.solnevia.android.event.PlayEvent;
import com.solnevia.android.event.PlaylistEvent;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlayerEngine;
import com.solnevia.android.media.PlayerEngineImpl;
import com.solnevia.android.media.PlayerEngineListener;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Sharer;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.ConnectionHelper;
import com.solnevia.android.model.SettingHelper;
import com.solnevia.android.receiver.HeadsetPlugReceiver;
import com.solnevia.android.ui.player.MusicPlayActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.hawk.Hawk;

import de.greenrobot.event.EventBus;

public class PlayerService extends Service {

    /**
     * Preference key for the flag that records a pause caused by the phone. It is set when a call
     * pauses playback and cleared when the idle state resumes it.
     */
    private static final String KEY_PLAY_OVER_PHONE = "keyNeedPlayMusic";
    /**
     * Name of the SharedPreferences file that holds both resume flags.
     */
    private static final String NEED_PLAY_MUSIC_SHARED = "needPlayMusicShared";
    /**
     * Preference key for the flag that records a pause caused by audio focus loss, checked on any
     * later focus gain.
     */
    private static final String KEY_PLAY_GAIN_AUDIO_FOCUS = "keyPlayAfterAudio";
    /**
     * One notification id is shared by every notify and cancel call, so each update replaces the
     * same notification.
     */
    private static final int PLAYING_NOTIFY_ID = 667667;
    private static final String TAG = "PlayerService";

    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder builder;
    private RemoteViews contentView;
    private Notification notification;
    private PendingIntent contentIntent;
    private BroadcastReceiver onClickReceiver;
    /**
     * The five actions are the broadcasts sent by the notification buttons, and onClickReceiver
     * listens for exactly these. Because each action differs, the PendingIntents stay distinct
     * even though all use request code 0.
     */
    private static final String NOTIFICATION_PAUSE_ACTION = "com.notifications.intent.action.PauseClick";
    private static final String NOTIFICATION_PLAY_ACTION = "com.notifications.intent.action.PlayClick";
    private static final String NOTIFICATION_PREV_ACTION = "com.notifications.intent.action.PrevClick";
    private static final String NOTIFICATION_NEXT_ACTION = "com.notifications.intent.action.NextClick";
    private static final String NOTIFICATION_DELETE_ACTION = "com.notifications.intent.action.DeleteClick";
    /**
     * Alias of this instance, read inside the anonymous receiver in initNotification.
     */
    private PlayerService service = this;

    private LocalBinder localBinder;

    private PlayerEngine mPlayerEngine;
    /**
     * True from the first focus request until a permanent focus loss, so requestAudioFocus asks
     * the AudioManager only once per focus grant.
     */
    private boolean hasRequestAudioFocus = false;

    private IPlaylist playlist;
    private WifiManager.WifiLock mWifiLock;

    // TelephonyManager variables
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    private AudioManager audioManager;

    private HeadsetPlugReceiver headsetPlugReceiver;

    /**
     * The binder is created once, so every onBind call returns the same instance.
     */
    public PlayerService() {
        this.localBinder = new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.localBinder;
    }

    @Override
    public void onCreate() {
        // Unregistering first means the following register never meets an earlier registration of
        // this same instance.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        // The engine must exist before the listeners below are set up, because the call and focus
        // callbacks use it.
        mPlayerEngine = new PlayerEngineImpl(this);
        mPlayerEngine.setListener(mLocalEngineListener);
        initCallChangeListener();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock("MiaApplication");
        // Without reference counting, one release() in onTrackStop undoes any number of acquire()
        // calls from onTrackStart.
        mWifiLock.setReferenceCounted(false);

        initNotification();

        initHeadsetPlugReceiver();
    }

    /**
     * Builds one RemoteViews-based notification and keeps the builder, views and notification in
     * fields. Later handlers change contentView and call notify again with the same Notification
     * object.
     */
    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MusicPlayActivity.class), 0);

        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        builder = new NotificationCompat.Builder(this);

        notification = builder.
                setContentIntent(contentIntent).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.mia).
                setContent(contentView).
                build();
        // FLAG_NO_CLEAR keeps the notification from being swiped or cleared away. The delete
        // button and the service teardown are what remove it.
        notification.flags = Notification.FLAG_NO_CLEAR;

        Intent playIntent = new Intent(NOTIFICATION_PLAY_ACTION);
        PendingIntent play = PendingIntent.getBroadcast(this, 0, playIntent, 0);
        contentView.setOnClickPendingIntent(R.id.play, play);

        Intent pauseIntent = new Intent(NOTIFICATION_PAUSE_ACTION);
        PendingIntent pause = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);
        contentView.setOnClickPendingIntent(R.id.pause, pause);

        Intent prevIntent = new Intent(NOTIFICATION_PREV_ACTION);
        PendingIntent prev = PendingIntent.getBroadcast(this, 0, prevIntent, 0);
        contentView.setOnClickPendingIntent(R.id.prev, prev);

        Intent nextIntent = new Intent(NOTIFICATION_NEXT_ACTION);
        PendingIntent next = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
        contentView.setOnClickPendingIntent(R.id.next, next);

        Intent deleteIntent = new Intent(NOTIFICATION_DELETE_ACTION);
        PendingIntent delete = PendingIntent.getBroadcast(this, 0, deleteIntent, 0);
        contentView.setOnClickPendingIntent(R.id.delete, delete);

        // Receives the button broadcasts. Play and pause swap which of the two buttons is visible
        // before calling notify, so the notification shows the opposite control.
        onClickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case NOTIFICATION_PLAY_ACTION:
                        contentView.setViewVisibility(R.id.play, View.GONE);
                        contentView.setViewVisibility(R.id.pause, View.VISIBLE);
                        // If the engine is not playing, resume() goes through play(), which
                        // applies the connection checks again before anything starts.
                        if (!service.isPlaying()) {
                            service.resume();
                        }
                        mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
                        break;
                    case NOTIFICATION_PAUSE_ACTION:
                        contentView.setViewVisibility(R.id.pause, View.GONE);
                        contentView.setViewVisibility(R.id.play, View.VISIBLE);
                        if (service.isPlaying()) {
                            service.pause();
                        }
                        mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
                        break;
                    case NOTIFICATION_PREV_ACTION:
                        service.prev();
                        break;
                    case NOTIFICATION_NEXT_ACTION:
                        service.next();
                        break;
                    case NOTIFICATION_DELETE_ACTION:
                        // Stops the engine and removes the notification, but the service itself
                        // keeps running.
                        service.stop();
                        mNotificationManager.cancel(PLAYING_NOTIFY_ID);
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFICATION_PLAY_ACTION);
        intentFilter.addAction(NOTIFICATION_PAUSE_ACTION);
        intentFilter.addAction(NOTIFICATION_PREV_ACTION);
        intentFilter.addAction(NOTIFICATION_NEXT_ACTION);
        intentFilter.addAction(NOTIFICATION_DELETE_ACTION);
        registerReceiver(onClickReceiver, intentFilter);
    }


    /**
     * Pauses playback when a call rings or goes off hook, and resumes it when the line returns to
     * idle. Resuming happens only if this listener did the pausing, which the persisted flag
     * records.
     */
    private void initCallChangeListener() {

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mPhoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Idle resumes only when the flag is set, so music the user had paused
                        // before the call stays paused.
                        if (shouldPlayMusic()) {
                            resetNeedResumePlayMusic();
                            if (mPlayerEngine != null) {
                                mPlayerEngine.resume();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing, off-hook and any unknown state share this branch. The flag is set
                    // only when something was actually playing, so idle later resumes nothing if
                    // the music was already stopped.
                    default:
                        if (mPlayerEngine != null && mPlayerEngine.isPlaying()) {
                            mPlayerEngine.pause();
                            setResumePlayMusic();
                        }
                        break;
                }

            }

        };

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private void requestAudioFocus() {
        // Focus is requested on the first _play() and again after a permanent loss, which ends the
        // listener's callbacks. Transient regains rely on this listener.
        if (!hasRequestAudioFocus) {
            hasRequestAudioFocus = true;
            audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Every gain variant resumes playback only when the focus flag says a loss had paused it.
     * Every loss variant pauses and sets that flag if something is playing. Ducking cases are also
     * treated as a full pause.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "on AUDIOFOCUS_GAIN");
                    if (shouldPlayGainAudioFocusChange()) {
                        resetPlayWhenGainAudioFocus();
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d(TAG, "on AUDIOFOCUS_GAIN_TRANSIENT");
                    if (shouldPlayGainAudioFocusChange()) {
                        resetPlayWhenGainAudioFocus();
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.d(TAG, "on AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    if (shouldPlayGainAudioFocusChange()) {
                        resetPlayWhenGainAudioFocus();
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "on AUDIOFOCUS_LOSS");
                    // Clearing this lets the next _play() ask for focus again.
                    hasRequestAudioFocus = false;
                    if (isPlaying()) {
                        setPlayWhenGainAudioFocus();
                        pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "on AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isPlaying()) {
                        setPlayWhenGainAudioFocus();
                        pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "on AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (isPlaying()) {
                        setPlayWhenGainAudioFocus();
                        pause();
                    }
                    break;
            }
        }
    };

    /**
     * Reads the phone-pause flag. It is false when the flag was never written.
     */
    private boolean shouldPlayMusic() {
        return getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE)
                .getBoolean(KEY_PLAY_OVER_PHONE, false);
    }

    /**
     * commit() writes synchronously, so the flag is already stored when the idle callback reads
     * it.
     */
    private void setResumePlayMusic() {
        SharedPreferences sp = getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_PLAY_OVER_PHONE, true);
        editor.commit();
    }

    private void resetNeedResumePlayMusic() {
        SharedPreferences sp = getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_PLAY_OVER_PHONE, false);
        editor.commit();
    }

    /**
     * Reads the focus-pause flag. It is false when the flag was never written.
     */
    private boolean shouldPlayGainAudioFocusChange() {
        return getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE)
                .getBoolean(KEY_PLAY_GAIN_AUDIO_FOCUS, false);
    }

    private void setPlayWhenGainAudioFocus() {
        SharedPreferences sp = getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_PLAY_GAIN_AUDIO_FOCUS, true);
        editor.commit();
    }

    private void resetPlayWhenGainAudioFocus() {
        SharedPreferences sp = getSharedPreferences(NEED_PLAY_MUSIC_SHARED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_PLAY_GAIN_AUDIO_FOCUS, false);
        editor.commit();
    }

    /**
     * Clients bound through onBind receive this binder and call getService() on it to reach the
     * running instance directly.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Starts the entry at the playlist's current position. The path depends on the connection and
     * the list type. Favorites play on Wi-Fi, or when their stream begins with "/", and are
     * otherwise skipped through next(). Other lists play on Wi-Fi, go through playByMobileData on
     * mobile data, and post OnStop when there is no known connection.
     */
    public void play() {
        // A null or empty playlist returns without posting any event.
        if (playlist == null || playlist.isEmpty()) {
            return;
        }
        // Stops a running track so the engine starts fresh on the new one.
        if (mPlayerEngine.isPlaying()) {
            stop();
        }
        if (playlist.getListType() == IPlaylist.ListType.MyFavorite) {
            if (ConnectionHelper.getInstance().getConnectionState() != ConnectionHelper.CONNECTED_BY_WIFI) {
                PlaylistEntry entry = playlist.getEntryById(playlist.getPosition());
                Track track = entry.getTrack();
                // streams starting with "/" are played without checking the connection
                if (track.getStream() != null && track.getStream().startsWith("/")) {
                    _play();
                } else {
                    // next() moves forward and calls play() again, so non-local favorites are
                    // skipped one by one. For example, with position 0 remote and position 1 local
                    // off Wi-Fi, next() sets position 1 and play() runs that entry. If every later
                    // entry is remote, the chain ends at the last position with OnLast.
                    next();
                }
            } else {
                _play();
            }
            // Favorites return here so they never reach the mobile-data prompt below.
            return;
        }
        switch (ConnectionHelper.getInstance().getConnectionState()) {
            case ConnectionHelper.CONNECTED_BY_WIFI:
                _play();
                break;
            case ConnectionHelper.CONNECTED_BY_MOBILE:
                playByMobileData();
                break;
            case ConnectionHelper.CONNECTED_BY_UNKNOWN:
            case ConnectionHelper.DISCONNECTED:
                if (EventBus.getDefault().hasSubscriberForEvent(PlayEvent.class)) {
                    // OnStop is posted only when something subscribes, and it carries the current
                    // share id, or 0 when there is none.
                    EventBus.getDefault().post(new PlayEvent(PlayEvent.PlayState.OnStop, getCurrentShareId()));
                }
                break;
        }
    }

    /**
     * Plays over mobile data if either setting allows it. Otherwise it asks through the
     * application dialog, and the choice arrives later in the callback, where yes plays and no
     * posts OnStop.
     */
    private void playByMobileData() {
        if (SettingHelper.getInstance().alwaysAllow3G()) {
            _play();
        } else if (SettingHelper.getInstance().tempAllow3G()) {
            _play();
        } else {
            MiaApplication.getInstance().tempAllow3GDialog(new MiaApplication.DialogListen() {
                @Override
                public void choiceResult(boolean yes) {
                    if (yes) {
                        _play();
                    } else {
                        if (EventBus.getDefault().hasSubscriberForEvent(PlayEvent.class)) {
                            EventBus.getDefault().post(new PlayEvent(PlayEvent.PlayState.OnStop,
                                    getCurrentShareId()));
                        }
                    }
                }
            });
        }
    }

    /**
     * The only place that hands a track to the engine. Focus is requested first, so the focus
     * listener is in place before audio begins. It expects a non-empty playlist, which the callers
     * here have already checked.
     */
    private void _play() {
        requestAudioFocus();
        PlaylistEntry entry = playlist.getEntryById(playlist.getPosition());
        Track track = entry.getTrack();
        mPlayerEngine.play(track);
    }

    public void pause() {
        mPlayerEngine.pause();
    }

    /**
     * If the engine reports it is playing, the engine's resume is called. Otherwise the call goes
     * through play(), which restarts the current entry with all its checks.
     */
    public void resume() {
        if (mPlayerEngine.isPlaying()) {
            mPlayerEngine.resume();
        } else {
            play();
        }
    }

    public void stop() {
        mPlayerEngine.stop();
    }

    /**
     * Advances only while the position is below totalSize - 1. With 5 entries, position 3 moves to
     * 4 and plays, while position 4 posts OnLast and plays nothing. An empty list gives 0 < -1,
     * which also posts OnLast. A playlist must already be set.
     */
    public void next() {
        int currPosition = playlist.getPosition();
        if (currPosition < (playlist.getTotalSize() - 1)) {
            // setPosition also stores the new position through Hawk.
            setPosition(currPosition + 1);
            if (EventBus.getDefault().hasSubscriberForEvent(PlaylistEvent.class)) {
                // The event is built after setPosition, so getCurrentEntry() already returns the
                // entry being moved to.
                PlaylistEvent event = new PlaylistEvent(PlaylistEvent.PlaylistState.OnNext, getCurrentEntry());
                EventBus.getDefault().post(event);
            }
            play();
        } else {
            if (EventBus.getDefault().hasSubscriberForEvent(PlaylistEvent.class)) {
                EventBus.getDefault().post(new PlaylistEvent(PlaylistEvent.PlaylistState.OnLast, getCurrentEntry()));
            }
        }
    }

    /**
     * Mirrors next(). Positions above 0 step back and play, while position 0 posts OnFirst and
     * leaves playback as it is.
     */
    public void prev() {
        int currPosition = playlist.getPosition();
        if (currPosition > 0) {
            setPosition(currPosition - 1);
            if (EventBus.getDefault().hasSubscriberForEvent(PlaylistEvent.class)) {
                PlaylistEvent event = new PlaylistEvent(PlaylistEvent.PlaylistState.OnPrev, getCurrentEntry());
                // Sets the event's entry to the one at the new position.
                event.setEntry(playlist.getEntryById(currPosition - 1));
                EventBus.getDefault().post(event);
            }
            play();
        } else {
            if (EventBus.getDefault().hasSubscriberForEvent(PlaylistEvent.class)) {
                EventBus.getDefault().post(new PlaylistEvent(PlaylistEvent.PlaylistState.OnFirst, getCurrentEntry()));
            }
        }
    }

    /**
     * Tears down in roughly the reverse order of onCreate. The engine is stopped and nulled, so
     * isPlaying() returns false afterwards. Then the call listener, audio focus, notification,
     * both receivers and the EventBus subscription are released.
     */
    @Override
    public void onDestroy() {
        Log.i("PlayerService", "PlayService onDestroy");
        mPlayerEngine.stop();
        mPlayerEngine = null;
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        mNotificationManager.cancel(PLAYING_NOTIFY_ID);
        unregisterReceiver(onClickReceiver);
        unregisterReceiver(headsetPlugReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The service stops when the app's task is swiped away. The notification is cancelled here
        // as well because FLAG_NO_CLEAR would otherwise keep it on screen.
        stopSelf();
        mNotificationManager.cancel(PLAYING_NOTIFY_ID);
    }

    public IPlaylist getPlaylist() {
        return playlist;
    }

    /**
     * Playlists of any type but Search are persisted through Hawk under a fixed key, alongside the
     * position stored by setPosition. A null playlist is stored in the field but then fails at
     * getListType().
     */
    public void setPlaylist(IPlaylist playlist) {
        this.playlist = playlist;
        if (playlist.getListType() != IPlaylist.ListType.Search) {
            Hawk.put("com.solnevia.music.ui.LATEST_MUSIC", playlist);
        }
    }

    /**
     * Returns null when no playlist is set. Otherwise it returns whatever the playlist gives for
     * its current position.
     */
    public PlaylistEntry getCurrentEntry() {
        return playlist == null ? null : playlist.getEntryById(playlist.getPosition());
    }

    /**
     * Falls back to 0 when the playlist, the current entry or its sharer is missing, so each
     * PlayEvent always carries a number.
     */
    private int getCurrentShareId() {
        int shareId = 0;
        if (playlist != null) {
            PlaylistEntry currentEntry = playlist.getEntryById(playlist.getPosition());
            if (currentEntry != null) {
                Sharer sharer = currentEntry.getSharer();
                if (sharer != null) {
                    shareId = sharer.getShareId();
                }
            }
        }
        return shareId;
    }

    public boolean isPlaying() {
        // Null-safe because onDestroy clears the engine.
        return mPlayerEngine == null ? false : mPlayerEngine.isPlaying();
    }

    /**
     * Unlike getCurrentEntry, this has no null check and needs a playlist to be set.
     */
    public int getPosition() {
        return this.playlist.getPosition();
    }

    public void setPosition(int position) {
        this.playlist.setPosition(position);
        Hawk.put("com.solnevia.music.ui.LATEST_POSITION", position);
    }

    /**
     * Exposes the engine's MediaPlayer.
     */
    public MediaPlayer getMediaPlayer() {
        return mPlayerEngine.getMediaPlayer();
    }

    private void displayNotification(Track track) {
    }

    /**
     * Turns engine callbacks into EventBus PlayEvents. State changes use postSticky, so a
     * subscriber that registers later still receives the last state. Progress is posted plainly
     * and only when someone subscribes.
     */
    private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackProgress(int currPosMsec, int totalDuration) {
            if (EventBus.getDefault().hasSubscriberForEvent(PlayEvent.class)) {
                PlayEvent event = new PlayEvent(PlayEvent.PlayState.OnProgress,
                        getCurrentShareId());
                event.setCurrentProgress(currPosMsec, totalDuration);
                EventBus.getDefault().post(event);
            }
        }

        @Override
        public void onTrackBuffering(int percent) {
        }

        @Override
        public void onTrackStop() {
            // The Wi-Fi lock is held only between track start and stop.
            mWifiLock.release();

            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnStop, getCurrentShareId()));
        }

        @Override
        public boolean onTrackStart() {
            mWifiLock.acquire();

            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnStart, getCurrentShareId()));
            // Reads the entry at the current position, so the playlist position must already point
            // at the track that started.
            final Track track = getCurrentEntry().getTrack();

            // The cover is loaded asynchronously. The notification is updated only when the load
            // completes, and cover, title and singer are all set together in that callback.
            ImageLoader.getInstance().loadImage(track.getUrl(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    contentView.setImageViewBitmap(R.id.music_cover, loadedImage);
                    contentView.setTextViewText(R.id.music_name, track.getName());
                    contentView.setTextViewText(R.id.singer_name, track.getSinger());
                    // This is where the notification is first shown for a track, apart from the
                    // play and pause button handlers.
                    mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
                }
            });
            return true;
        }

        @Override
        public void onTrackPause() {
            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnPause,
                    getCurrentShareId()));
        }

        @Override
        public void onTrackStreamError() {
            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnError,
                    getCurrentShareId()));
        }

        @Override
        public void onTrackFinish() {
            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnFinish,
                    getCurrentShareId()));
            // Finishing a track advances the playlist. At the last position, next() posts OnLast
            // and nothing more plays.
            next();
        }

        @Override
        public void onTrackChanged(Track newTrack) {
        }

        @Override
        public void onTrackResume() {
            EventBus.getDefault().postSticky(new PlayEvent(PlayEvent.PlayState.OnResume,
                    getCurrentShareId()));
        }
    };

    /**
     * The receiver registered here is unregistered in onDestroy.
     */
    private void initHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Delivered by EventBus because this service registers itself in onCreate. Unplugging stops
     * playback when something is playing, while plugging in does nothing.
     */
    public void onEvent(HeadsetEvent event) {
        if (!event.isPlugin()) {
            if (isPlaying()) {
                stop();
            }
        }
    }
}
