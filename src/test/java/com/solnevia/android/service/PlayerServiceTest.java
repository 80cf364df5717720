/*
 * Drives the playing service through the main screen's cards. Each test signs up a user, posts
 * three song shares at its own latitude, restarts the app, opens MainActivity and then presses a
 * card's play toggle. It then checks the service, the toggles' checked states, the media player's
 * data source, the cached files, dialogs, audio focus, call state and the notification. openCards
 * sets the main, pager and service fields, and it must run before toggle is used.
 */
package com.solnevia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.util.AndroidCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends AppHost {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ViewPager pager;
    private PlayerService service;

    @Test
    public void aCardPlaysThroughTheCacheProxyTogglesFollowAndTheNextPlaysAtTheEnd() throws Exception {
        openCards("13800050011", 31.23);
        network(ConnectivityManager.TYPE_WIFI);
        toggle(0).performClick();
        assertTrue(until(() -> main.findViewById(R.id.explore_playing_entry).getVisibility() == View.VISIBLE));
        assertTrue(service.isPlaying());
        // The player's source must equal the proxy URL made for the server's song 1001, so
        // playback goes through CacheProxyHelper and not straight to the server.
        assertEquals(DataSource.toDataSource(CacheProxyHelper.getInstance().getProxyUrl(SERVER.httpBase() + "/media/song/1001.wav")),
                shadowOf(service.getMediaPlayer()).getDataSource());
        assertTrue(toggle(0).isChecked());
        assertFalse(toggle(1).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.player_button).getVisibility());

        // The device's player reads the stream through the proxy, which keeps the song.
        readStream(service.getMediaPlayer());
        File music = new File(AndroidCacheUtils.getCacheDirFile(app), "music");
        // The wait ends once some entry in the music cache directory lacks the .download ending,
        // that is, once a file other than a partial download exists.
        assertTrue(until(() -> List.of(music.list()).stream().anyMatch(name -> !name.endsWith(".download"))));

        // After 3.5 s of run time the first song has ended and the service has moved to position
        // 1, with the checked toggle following it to the second card.
        run(3500);
        assertEquals(1, service.getPosition());
        assertTrue(service.isPlaying());
        assertFalse(toggle(0).isChecked());
        assertTrue(toggle(1).isChecked());
    }

    @Test
    public void onMobileDataPlayAsksFirstCancelStopsAllowPlaysThisAndLaterSongs() throws Exception {
        openCards("13800050012", 31.24);
        // There is no network() call here, so the active network stays Robolectric's default
        // connected mobile one, and the service asks before playing.
        toggle(0).performClick();
        run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("网络连接提醒", texts(dialog.getWindow().getDecorView()).get(0));
        // Cancelling must also undo the checked state that the click on the toggle had set.
        click(dialog, "取消播放");
        assertFalse(service.isPlaying());
        assertFalse(toggle(0).isChecked());

        toggle(0).performClick();
        run(100);
        dialog = ShadowDialog.getLatestDialog();
        // Allowing once covers later songs: after the first song ends, the second plays and the
        // latest dialog is still this one, so no second prompt appeared.
        click(dialog, "允许播放");
        assertTrue(until(service::isPlaying));
        run(3500);
        assertEquals(1, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void headsetUnpluggedStopsACallOrAFocusLossPausesItsEndResumes() throws Exception {
        openCards("13800050013", 31.25);
        network(ConnectivityManager.TYPE_WIFI);
        toggle(0).performClick();
        assertTrue(until(service::isPlaying));
        // A headset plug broadcast with state 0 means the headset was unplugged; playback stops
        // and the toggle unchecks.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run(100);
        assertFalse(service.isPlaying());
        assertFalse(toggle(0).isChecked());

        toggle(0).performClick();
        assertTrue(until(service::isPlaying));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A ringing call pauses the song and a return to idle resumes it, with no click in
        // between.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        run(100);
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(100);
        assertTrue(service.isPlaying());

        // The listener comes from the last focus request the service made, so the service must
        // have asked for focus when playback began.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        run(100);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        run(100);
        assertTrue(service.isPlaying());

        // Another app takes the focus for good; playing again asks for it anew.
        Object request = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        run(100);
        assertFalse(service.isPlaying());
        toggle(0).performClick();
        assertTrue(until(service::isPlaying));
        // assertNotSame shows that a new focus request object was registered after the permanent
        // loss.
        assertNotSame(request, shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsActOnTheService() throws Exception {
        openCards("13800050014", 31.26);
        network(ConnectivityManager.TYPE_WIFI);
        toggle(0).performClick();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification is awaited; it is read once, and its content view is applied
        // again after each action.
        assertTrue(until(() -> shadowOf(manager).getAllNotifications().size() == 1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // RemoteViews.apply inflates the notification layout into real views under a FrameLayout,
        // so its texts and buttons can be read and clicked.
        View shade = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(List.of("晨雾", "青檐乐团"), texts(shade));

        shade.findViewById(R.id.pause).performClick();
        run(100);
        assertFalse(service.isPlaying());
        // The same Notification object is applied again, so its content view must reflect the
        // pause by hiding the pause button.
        shade = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, shade.findViewById(R.id.pause).getVisibility());
        shade.findViewById(R.id.play).performClick();
        run(100);
        assertTrue(service.isPlaying());
        shade.findViewById(R.id.next).performClick();
        assertTrue(until(() -> service.getPosition() == 1 && service.isPlaying()));
        shade.findViewById(R.id.prev).performClick();
        assertTrue(until(() -> service.getPosition() == 0 && service.isPlaying()));
        run(500);
        shade.findViewById(R.id.delete).performClick();
        run(100);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** Three shares at the latitude given, and the main screen showing them as cards nearby. */
    private void openCards(String phone, final double latitude) throws Exception {
        // The property holds the latitude and longitude 121.47, the same point the shares below
        // use, so the cards are near the device.
        System.setProperty("mia.location", latitude + ",121.47");
        signUp(phone, "播放者", "pass123");
        for (int i = 0; i < 3; i++) {
            // A final copy is taken per iteration because the lambda cannot capture the changing
            // loop counter; songs 1001 to 1003 are shared.
            final int song = 1001 + i;
            call(l -> RequestApi.shareMusic(song, "", null, latitude, 121.47, l));
        }
        // A new process, which takes the device's place at its start.
        restart();
        // The service and pager are read only after the adapter reports at least one card.
        main = (MainActivity) start(new Intent(app, MainActivity.class), -1);
        pager = main.findViewById(R.id.viewpager);
        assertTrue(until(() -> pager.getAdapter().getCount() > 0));
        service = main.getPlayerService();
    }

    private ToggleButton toggle(int position) {
        // instantiateItem gives the fragment the adapter holds for that position, and that
        // fragment's view carries the card's play toggle; position 0 is the first card.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView()
                .findViewById(R.id.play_togglebutton);
    }

    private void click(Dialog dialog, String text) {
        // The view under the dialog's window that matches the text is clicked, and the 100 ms run
        // lets the click's effects reach the service.
        find(dialog.getWindow().getDecorView(), text).performClick();
        run(100);
    }

}
