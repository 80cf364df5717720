/*
 * Plays shared songs through the main screen's card pager, then drives the player screen, the
 * playlist screen and the playback notification against the PlayerService that the main activity
 * holds. The first test then restarts the process and logs in again. It checks that the player
 * reopens on the saved track and list position, and that the restored list keeps growing. The
 * second test checks that a favourite added after a shuffled favourites list started does not join
 * or disturb that list. The default time zone a test sets is reset after every test by
 * deviceZone().
 */
package com.solnevia.android.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.ShareSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayActivityTest extends AppHost {
    /**
     * The text colour of a playlist row's name while that row's entry is playing. It is compared
     * with color() for the row expected to play, and its absence is checked on the row just left.
     */
    private static final int PLAYING = 0xFFFF6A00;

    @Test
    public void playerScreenAndPlaylistThenANewProcessRestoresTheLastPlaylistAndPosition() throws Exception {
        // The same coordinates that every share below is given.
        System.setProperty("mia.location", "30.66,104.06");
        // A zone half an hour off whole hours: the times shown are lengths, not clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        signUp("13800050021", "听歌者", "pass123");
        // Four shares, of songs 1001 to 1004, so the pager below must reach exactly four cards.
        for (int i = 0; i < 4; i++) {
            // The lambda needs an effectively final copy of the loop value.
            final int song = 1001 + i;
            call(l -> RequestApi.shareMusic(song, "", null, 30.66, 104.06, l));
        }
        // A new process, which takes the device's place at its start.
        restart();
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertTrue(until(() -> pager.getAdapter().getCount() == 4));
        // The second of four cards: a list of three.
        ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.play_togglebutton).performClick();
        View playing = main.findViewById(R.id.explore_playing_entry);
        assertTrue(until(() -> playing.getVisibility() == View.VISIBLE));
        // The same service instance is checked through the player and playlist screens that
        // follow, until the restart.
        PlayerService service = main.getPlayerService();

        playing.performClick();
        run(100);
        MusicPlayActivity player = current(MusicPlayActivity.class);
        assertEquals("海边的风", text(player, R.id.music_name));
        assertEquals("青檐乐团", text(player, R.id.singer_name));
        assertEquals("听歌者 分享", text(player, R.id.music_sharer_name));
        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        // A max of 3 together with a shown length of 00:03 means the bar runs in whole seconds.
        // Dragging to 0.66 of the width then lands at about 0.66 × 3 s ≈ 1.98 s, which is why 1900
        // ms is the bound, leaving some margin.
        assertTrue(until(() -> seekBar.getMax() == 3));
        assertEquals("00:03", text(player, R.id.duration));
        drag(seekBar, 0.66f);
        assertTrue(service.getMediaPlayer().getCurrentPosition() >= 1900);

        ToggleButton toggle = player.findViewById(R.id.play_toggle);
        toggle.setPressed(true);
        toggle.performClick();
        // Pausing is checked at once, while resuming below is awaited with until().
        assertFalse(service.isPlaying());
        toggle.performClick();
        assertTrue(until(service::isPlaying));
        // Next moves to the list's second track and prev returns to the first, each checked by the
        // title the screen shows.
        player.findViewById(R.id.next).performClick();
        assertTrue(until(() -> "夏夜微光".equals(text(player, R.id.music_name))));
        player.findViewById(R.id.prev).performClick();
        assertTrue(until(() -> "海边的风".equals(text(player, R.id.music_name))));
        // A touch on the thumb at the start, lifted where it was: playback stays where it is.
        assertTrue(until(service::isPlaying));
        // With a fraction of 0, the move and lift are at x 0, left of the padding where the touch
        // began.
        drag(seekBar, 0f);
        assertTrue(service.getMediaPlayer().getCurrentPosition() < 1000);

        player.findViewById(R.id.to_play_list).performClick();
        run(100);
        ListView rows = current(MusicPlayListActivity.class).findViewById(R.id.playlist);
        assertTrue(until(() -> rows.getChildCount() >= 3));
        // Each row gives three texts, in the order number, title and artist, so the first nine
        // texts are the first three rows.
        assertEquals(List.of("1", "海边的风", "青檐乐团", "2", "夏夜微光", "林子安", "3", "纸飞机", "林子安"),
                texts(rows).subList(0, 9));
        assertEquals(PLAYING, color(rows, 0));
        // A tapped row plays and is marked; so is the next at its end, and the previous one from
        // the notification.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // The tapped row's adapter position becomes the service position, here 1.
        assertTrue(until(() -> service.getPosition() == 1 && service.isPlaying()));
        assertEquals(PLAYING, color(rows, 1));
        assertFalse(PLAYING == color(rows, 0));
        // No further tap is made: the three-second track runs out, the service moves on to
        // position 2 and the mark follows it.
        assertTrue(until(() -> service.getPosition() == 2 && color(rows, 2) == PLAYING));
        // The first notification posted is taken to be the player's. Its content view is applied
        // in the app's context, and its prev button is clicked to stand for a tap in the
        // notification.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        notification.contentView.apply(RuntimeEnvironment.getApplication(), rows).findViewById(R.id.prev).performClick();
        assertTrue(until(() -> service.getPosition() == 1 && color(rows, 1) == PLAYING));
        assertFalse(PLAYING == color(rows, 2));

        // A second new process, so everything checked after this must come from what was saved
        // before it.
        restart();
        // Shares the new process has not been handed yet: four for its cards, more for the list.
        login("13800050021", "pass123");
        // i % 4 cycles 0, 1, 2, 3, 0, 1, 2, 3, so songs 1001 to 1004 are shared twice each, eight
        // shares in all.
        for (int i = 0; i < 8; i++) {
            final int song = 1001 + i % 4;
            call(l -> RequestApi.shareMusic(song, "", null, 30.66, 104.06, l));
        }
        main = openMain();
        main.findViewById(R.id.player_button).performClick();
        run(100);
        MusicPlayActivity restored = current(MusicPlayActivity.class);
        // The notification's prev left position 1 current, and that is the track the reopened
        // player shows.
        assertEquals("夏夜微光", text(restored, R.id.music_name));
        PlayerService fresh = main.getPlayerService();
        // Entry id 0 of the restored list is still the first track of the list that was saved.
        assertEquals("海边的风", fresh.getPlaylist().getEntryById(0).getTrack().getName());
        ToggleButton play = restored.findViewById(R.id.play_toggle);
        play.setPressed(true);
        play.performClick();
        assertTrue(until(fresh::isPlaying));
        // Playback resumes at the saved position 1, not at the start of the list.
        assertEquals(1, fresh.getPosition());
        // Near its end, the restored list asks for more nearby songs, as the one it was saved from.
        assertTrue(until(() -> fresh.getPlaylist().getTotalSize() > 3));
    }

    @Test
    public void randomFavouritesPlaylistTakesATapOnAFavouriteAddedSince() throws Exception {
        signUp("13800050022", "随机听", "pass123");
        // Two favourites, so the random list starts from exactly two songs.
        favourite(1001);
        favourite(1002);
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().size() == 2));
        network(ConnectivityManager.TYPE_WIFI);
        // Tab 1 of the main screen holds the random_play button and store_playing_entry used
        // below.
        MainActivity main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("checkTab", 1), -1);
        run(100);
        main.findViewById(R.id.random_play).performClick();
        PlayerService service = main.getPlayerService();
        assertTrue(until(service::isPlaying));
        // The id of the track playing before the third favourite exists, compared at the end.
        int playing = service.getCurrentEntry().getTrack().getId();
        favourite(1003);
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().size() == 3));

        main.findViewById(R.id.store_playing_entry).performClick();
        run(100);
        current().findViewById(R.id.to_play_list).performClick();
        run(100);
        ListView rows = current(MusicPlayListActivity.class).findViewById(R.id.playlist);
        // The playlist screen shows three rows, one per favourite including the new one, even
        // though the list being played was built from two.
        assertTrue(until(() -> rows.getChildCount() == 3));
        // The new favourite is not in the shuffled list being played: its row plays nothing.
        int row = texts(rows).indexOf("夏夜微光") / 3;
        rows.performItemClick(rows.getChildAt(row), row, 0);
        run(100);
        // The tap changed nothing: the same track is still current.
        assertEquals(playing, service.getCurrentEntry().getTrack().getId());
    }

    @After
    public void deviceZone() {
        // Passing null resets the default zone, so the next lookup takes it from the system again.
        TimeZone.setDefault(null);
    }

    /** Shares the song as the signed-in user and stars the share, through the app's requests. */
    private void favourite(int mid) {
        // The star is keyed by the share id that ShareSteps.share returns, not by the song id.
        int sid = ShareSteps.share(this, mid, "", "", 0, 0);
        call(l -> RequestApi.addFavoriteMusic(sid, l));
    }

    private static int color(ListView rows, int row) {
        // The child index is the row number only while the list shows its first row at the top, as
        // it does in these checks.
        return ((TextView) rows.getChildAt(row).findViewById(R.id.music_name)).getCurrentTextColor();
    }

    private MainActivity openMain() {
        return (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put on the bar's start and moved to the fraction of its width given. */
    private void drag(View bar, float fraction) {
        // All three events share the down time t and are spaced 50 ms apart. y is the bar's
        // vertical middle, so every event falls on the bar.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
        // Gives the seek handling time to act before the caller reads the player position.
        run(50);
    }
}
