/*
 * Robolectric tests of favourite and spread on the full player screen. Each test shares song 1008
 * from the position set for the class, then signs up a listener or logs out. openPlayer starts the
 * main screen, finds the sharer's card, plays it and opens MusicPlayActivity through the explore
 * tab's entry or the player button, and keeps the player for the helpers. A favourite is checked
 * against FavoriteManager and against the downloaded file named by download(), which an
 * unfavourite must remove.
 */
package com.solnevia.android.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.model.MiaDownloadManager;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.util.AndroidMD5;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Favourite and spread from the full player, reached from a radio card as the explore tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayActivitySocialTest extends AppHost {

    private Activity player;

    /** The device is far from everyone else's shares when the app starts, so the nearest cards are this class's. */
    @BeforeClass
    public static void farAway() {
        System.setProperty("mia.location", "-54.80,-68.30,乌斯怀亚,");
    }

    @AfterClass
    public static void noFix() {
        System.clearProperty("mia.location");
    }

    /** Shares a song where the device is. */
    private void shareHere(String sharerPhone, String sharer) throws Exception {
        signUp(sharerPhone, sharer, "pw63");
        // Song 1008 with note 听听, at the same position the class sets for the device.
        call(l -> RequestApi.shareMusic(1008, "听听", "乌斯怀亚", -54.80, -68.30, l));
    }

    /** Plays the share's radio card, then opens the player from the explore tab. */
    private void openPlayer(String sharer) {
        Activity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // A one-slot array, so the lambda passed to until can store the card it finds.
        View[] card = new View[1];
        assertTrue(until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Keeps the last matching child if more than one page shows the sharer.
                if (texts(pager.getChildAt(i)).contains(sharer)) card[0] = pager.getChildAt(i);
            }
            return card[0] != null;
        }));
        card[0].findViewById(R.id.play_togglebutton).performClick();
        // Gives playback time to start, so the explore tab can show its playing entry.
        run(300);
        View entry = main.findViewById(R.id.explore_playing_entry);
        (entry.getVisibility() == View.VISIBLE ? entry : main.findViewById(R.id.player_button)).performClick();
        assertTrue(until(() -> current() instanceof MusicPlayActivity));
        player = current();
        // 南风 is the title of song 1008, which the detail checks also read.
        assertTrue(until(() -> ((TextView) player.findViewById(R.id.music_name)).getText().toString().equals("南风")));
    }

    private boolean tipShown(String tip) {
        return until(() -> texts(player.findViewById(R.id.play_snack_bar)).contains(tip));
    }

    private int infectIcon() {
        return shadowOf(((ImageView) player.findViewById(R.id.play_infect)).getDrawable()).getCreatedFromResId();
    }

    private void pressStore() {
        ToggleButton store = player.findViewById(R.id.play_store);
        store.setPressed(true);
        store.performClick();
        store.setPressed(false);
    }

    /** The favourite's downloaded file. */
    private static File download(int musicId) {
        // The file name is the MD5 of the song's URL plus ".mp3"; for 1008 that is the hash of
        // httpBase followed by "/media/song/1008.wav".
        return new File(MiaDownloadManager.getInstance().getDownloadDir(),
                AndroidMD5.MD5(SERVER.httpBase() + "/media/song/" + musicId + ".wav") + ".mp3");
    }

    @Test
    public void favouritesSpreadsAndOpensTheDetailFromTheCover() throws Exception {
        // A Wi-Fi connection is set before favouriting; the download checks below rely on it.
        network(ConnectivityManager.TYPE_WIFI);
        shareHere("13800063001", "火地岛人");
        signUp("13800063002", "听歌人", "pw63");
        openPlayer("火地岛人");

        // Unfavoured, the song's download goes with it.
        pressStore();
        assertTrue(tipShown("收藏成功"));
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().size() == 1));
        assertTrue(until(() -> download(1008).exists()));
        // The second press unfavourites, and the downloaded file is deleted with it.
        pressStore();
        assertTrue(tipShown("已取消收藏"));
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().isEmpty()));
        assertTrue(until(() -> !download(1008).exists()));
        // A third press favourites again and the download comes back.
        pressStore();
        assertTrue(until(() -> download(1008).exists()));

        player.findViewById(R.id.play_infect).performClick();
        assertTrue(tipShown("妙推成功"));
        // The spread switches the icon to play_infect2.
        assertEquals(R.drawable.play_infect2, infectIcon());
        player.findViewById(R.id.play_infect).performClick();
        assertTrue(tipShown("你已经妙推过啦！"));

        player.findViewById(R.id.music_cover).performClick();
        assertTrue(until(() -> current() instanceof MusicDetailActivity));
        Activity detail = current();
        // The detail note is the sharer's name and the note joined by " : ".
        assertTrue(until(() -> ((TextView) detail.findViewById(R.id.detail_head_note)).getText().toString().equals("火地岛人 : 听听")));
        assertEquals("南风", ((TextView) detail.findViewById(R.id.detail_head_sing_name)).getText().toString());
        assertTrue(until(() -> shadowOf(((ImageView) detail.findViewById(R.id.infect_imageview)).getDrawable()).getCreatedFromResId() == R.drawable.infect_yes_icon));
        assertTrue(until(() -> ((TextView) detail.findViewById(R.id.favorite_text_textview)).getText().toString().equals("1人收藏")));
        detail.findViewById(R.id.detail_head_collect).performClick();
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().isEmpty()));
        // Unfavouriting from the detail screen also removes the download.
        assertTrue(until(() -> !download(1008).exists()));
    }

    @Test
    public void aGuestsSpreadIsRefusedByTheServer() throws Exception {
        shareHere("13800063003", "北极人");
        // Logs out so the player is opened by a guest.
        call(RequestApi::logout);
        openPlayer("北极人");
        assertTrue(until(() -> UserManager.getInstance().isLoginAsGuest()));

        player.findViewById(R.id.play_infect).performClick();
        assertTrue(tipShown("请先登录"));
        // The icon stays play_infect1 when the spread is refused.
        assertEquals(R.drawable.play_infect1, infectIcon());
    }
}
