/*
 * Exercises sharing a song: searching from the share screen with suggestions and a full search,
 * previewing a result, posting it with or without a place, sharing a favourite again, sending a
 * guest to login, and keeping a playing row marked. The tests check the screens' texts and cover
 * images, the player service, and the server state that lastShare reads. openMainSignedUp prepares
 * a signed-up user on the main screen, and cover with findImage checks that song 1001's cover is
 * shown.
 */
package com.solnevia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.share.SearchMusicActivity;
import com.solnevia.android.ui.share.ShareMusicActivity;
import com.solnevia.android.websocket.WebSocketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareMusicTest extends AppHost {

    @Test
    public void searchPreviewAndShareWithPlace() throws Exception {
        // The location property here adds a city and district after the coordinates; that place
        // text is what the share screen shows and stores as the address.
        System.setProperty("mia.location", "30.2741,120.1551,杭州市,西湖区");
        int uid = openMainSignedUp("13800100001");
        MainActivity main = current(MainActivity.class);
        main.findViewById(R.id.add_share_button).performClick();
        assertTrue(until(() -> current() instanceof ShareMusicActivity));
        current().findViewById(R.id.new_share_add_layout).performClick();
        assertTrue(until(() -> current() instanceof SearchMusicActivity));

        Activity search = current();
        ListView list = search.findViewById(R.id.listview);
        EditText edit = search.findViewById(R.id.edt_search);
        edit.setText("青檐");
        // Typing alone gives two suggestion rows of the form title - artist, before any search is
        // submitted.
        assertTrue(until(() -> texts(list).size() == 2));
        assertEquals(Arrays.asList("晨雾 - 青檐乐团", "海边的风 - 青檐乐团"), texts(list));
        edit.setText("青檐乐团");
        // Submitting with the IME search action replaces the suggestions with result rows.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Three children with six texts means two text rows of three texts each: title, artist -
        // album and the preview label. The wait also covers the cover load in the first row.
        assertTrue(until(() -> list.getChildCount() == 3 && cover(list.getChildAt(0), R.id.search_alumn_image)));
        assertTrue(until(() -> Arrays.asList("晨雾", "青檐乐团 - 山谷来信", "试听", "海边的风", "青檐乐团 - 山谷来信", "试听")
                .equals(texts(list))));
        assertTrue(texts(search.findViewById(R.id.search_nothing)).isEmpty());

        View row = list.getChildAt(0);
        row.findViewById(R.id.search_play_button).performClick();
        run(100);
        // Previewing on the default mobile network asks first, so the allow button of the latest
        // dialog is clicked.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许播放").performClick();
        PlayerService player = main.getPlayerService();
        assertTrue(until(player::isPlaying));
        // The preview becomes playlist entry 0, whose original stream is the server's path for
        // song 1001.
        assertTrue(player.getPlaylist().getEntryById(0).getTrack().getOriginalStream().endsWith("/media/song/1001.wav"));

        row.findViewById(R.id.search_ss_view).performClick();
        // A new ShareMusicActivity, not the search screen, must open with song 1001's cover as the
        // first ImageView under the progress bar view.
        assertTrue(until(() -> current() instanceof ShareMusicActivity && current() != search
                && cover(current().findViewById(R.id.new_share_progressbar), -1)));
        List<String> shown = texts(current().getWindow().getDecorView());
        // The shown list serves as the failure message, so a missing text prints what was on
        // screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("晨雾", "青檐乐团", "杭州市,西湖区")));
        current().findViewById(R.id.new_share_go).performClick();
        assertTrue(until(() -> current() == main));
        // Only the search's preview has played: the player has no saved list to show, and closes.
        main.findViewById(R.id.player_button).performClick();
        run(100);
        assertTrue(until(() -> current() == main));

        // No note was typed, so the stored share carries the default note and the place from the
        // location property.
        JsonObject share = lastShare(uid);
        assertEquals(1001, share.get("mid").getAsInt());
        assertEquals("分享一首好歌", share.get("note").getAsString());
        assertEquals("杭州市,西湖区", share.get("address").getAsString());
        assertEquals(30.2741, share.get("lat").getAsDouble(), 1e-9);

        main.findViewById(R.id.tab_profile).performClick();
        assertTrue(until(() -> texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("分享一首好歌", "晨雾"))));
    }

    @Test
    public void favouriteSharedAgainWithoutPlace() throws Exception {
        System.setProperty("mia.location", "29.8683,121.5440,宁波市,海曙区");
        int uid = openMainSignedUp("13800100002");
        // A share with an empty address and zero coordinates is posted, then marked as a favourite
        // by the share id that lastShare reads from the server state.
        call(l -> RequestApi.shareMusic(1005, "先分享", "", 0, 0, l));
        call(l -> RequestApi.addFavoriteMusic(lastShare(uid).get("sid").getAsInt(), l));

        MainActivity main = current(MainActivity.class);
        main.findViewById(R.id.tab_store).performClick();
        // The store tab's share button may not exist right after the click, so its presence is
        // awaited first.
        assertTrue(until(() -> main.findViewById(R.id.store_list_share) != null));
        main.findViewById(R.id.store_list_share).performClick();
        assertTrue(until(() -> current() instanceof ShareMusicActivity
                && texts(current().getWindow().getDecorView()).contains("宁波市,海曙区")));
        ShareMusicActivity share = current(ShareMusicActivity.class);
        assertTrue(texts(share.getWindow().getDecorView()).containsAll(Arrays.asList("远方的站台", "白鹭组合")));
        // Deleting the map place before posting makes the stored address empty and the latitude 0.
        share.findViewById(R.id.new_share_map_delete).performClick();
        ((EditText) share.findViewById(R.id.new_share_snote)).setText("再听一遍");
        share.findViewById(R.id.new_share_go).performClick();
        assertTrue(until(() -> current() == main));

        JsonObject again = lastShare(uid);
        assertEquals(1005, again.get("mid").getAsInt());
        assertEquals("再听一遍", again.get("note").getAsString());
        assertEquals("", again.get("address").getAsString());
        assertEquals(0, again.get("lat").getAsDouble(), 0);
    }

    @Test
    public void guestGoesToLoginNoMatchSaysSoAndTypingSuggestsAgain() throws Exception {
        // The guide is skipped but no one signs up, so the user is a guest, and adding a share
        // sends them to the login screen.
        skipGuide();
        launch();
        assertTrue(until(() -> current() instanceof MainActivity));
        current().findViewById(R.id.add_share_button).performClick();
        assertTrue(until(() -> current() instanceof LoginOrRegisterActivity));

        // The search screen is started directly because the share button does not reach it for a
        // guest.
        Activity search = start(new android.content.Intent(current(), SearchMusicActivity.class), -1);
        EditText edit = search.findViewById(R.id.edt_search);
        edit.setText("没有这首歌");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(until(() -> texts(search.findViewById(R.id.search_nothing)).contains("没有找到相关歌曲")));
        assertTrue(texts(search.findViewById(R.id.listview)).isEmpty());

        // Other words typed then bring the suggestions back in its place.
        edit.setText("归途");
        assertTrue(until(() -> texts(search.findViewById(R.id.listview)).equals(Arrays.asList("灯塔 - 陈一舟", "归途 - 陈一舟"))));
        assertTrue(texts(search.findViewById(R.id.search_nothing)).isEmpty());
    }

    @Test
    public void aRowPlayingStaysMarkedWhenTheRowsRefresh() throws Exception {
        skipGuide();
        launch();
        assertTrue(until(() -> current() instanceof MainActivity));
        PlayerService player = current(MainActivity.class).getPlayerService();
        Activity search = start(new android.content.Intent(current(), SearchMusicActivity.class), -1);
        ListView list = search.findViewById(R.id.listview);
        EditText edit = search.findViewById(R.id.edt_search);
        edit.setText("青檐乐团");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(until(() -> list.getChildCount() == 3));
        // Play is tapped before the screen takes in the end of the cover lookups, which refreshes
        // the rows.
        Thread.sleep(500);
        list.getChildAt(0).findViewById(R.id.search_play_button).performClick();
        run(100);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许播放").performClick();
        // The wait ends only once the cover shows in the first row, that is, after the rows have
        // refreshed; the toggle must still be checked at that point.
        assertTrue(until(() -> player.isPlaying() && cover(list.getChildAt(0), R.id.search_alumn_image)));
        assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.search_play_button)).isChecked());
    }

    /** A returning device (guide seen) whose user signs up; the app is then started as the launcher does. */
    private int openMainSignedUp(String phone) throws Exception {
        skipGuide();
        assertTrue(until(() -> WebSocketHelper.getInstance().isConnected()));
        // The nickname ends with the phone's characters from index 9 onward, which are the last
        // two digits of an 11-digit number.
        int uid = signUp(phone, "分享者" + phone.substring(9), "secret1");
        launch();
        assertTrue(until(() -> current() instanceof MainActivity));
        return uid;
    }

    private static void skipGuide() {
        // commit writes the preference synchronously, so it is in place before the next launch
        // reads it; with this flag false the launch goes to MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("GUIDE_SETTINGS_SHARED", Context.MODE_PRIVATE)
                .edit().putBoolean("guideSetting", false).commit();
    }

    /** Whether the image below root shows the cover the stand-in serves for song 1001. */
    private static boolean cover(View root, int id) {
        // An id of -1 means no view id: the first ImageView under root, found depth-first, is
        // checked instead.
        ImageView image = id == -1 ? findImage(root) : root.findViewById(id);
        return image != null && showsImage(image, SERVER.httpBase() + "/media/cover/1001.png");
    }

    private static ImageView findImage(View view) {
        // The search is pre-order: a view that is itself an ImageView is returned before any child
        // is visited.
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                // The first child subtree that holds an image wins, and later siblings are not
                // searched.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user's newest share in the stand-in's state. */
    private static JsonObject lastShare(int uid) {
        JsonObject last = null;
        // Every share is scanned and the last one matching uid is kept, so the result is the
        // latest stored entry; the result is null when the user has no share.
        for (JsonElement e : state().getAsJsonArray("shares")) {
            if (e.getAsJsonObject().get("uid").getAsInt() == uid) last = e.getAsJsonObject();
        }
        return last;
    }
}
