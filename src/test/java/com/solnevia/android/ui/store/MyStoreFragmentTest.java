/*
 * Tests the favourites tab of the main screen against the server. Shares are starred through the
 * app's own requests, and the results are checked both on screen and in the server's "favs" state.
 * The first test pages in 21 favourites, plays one, shuffles, deletes by swipe and by
 * multi-select, and shares from a row. The second test checks that favourites download on wifi,
 * and that off wifi only the downloaded ones play. The two tests run in name order, and the second
 * relies on running after the first. In both lists the rows are newest first, and the expected ids
 * are kept in that same order.
 */
package com.solnevia.android.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.media.IPlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.ShareSteps;
import com.solnevia.android.ui.share.ShareMusicActivity;
import com.solnevia.android.util.AndroidMD5;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyStoreFragmentTest extends AppHost {

    @Test
    public void favouritesTabListsAllPagesPlaysShufflesDeletesSharesAndEdits() throws Exception {
        int uid = signUp("13800090001", "收藏者", "secret1");
        List<Integer> sids = new ArrayList<>();
        // Song ids cycle through 1001 to 1012, so i = 12 gives 1001 again. Each share id is
        // inserted at index 0, so sids ends newest first (mid 1009 from i = 20), which matches the
        // order of the list rows.
        for (int i = 0; i < 21; i++) {
            sids.add(0, favourite(1001 + i % 12));
        }
        // The restart waits until all 21 favourites are loaded, so every page has been fetched
        // before the tab opens.
        restart(21);
        ListView list = openTab();
        assertEquals(21, list.getAdapter().getCount());
        // Nothing has been downloaded yet, because the network was not set to wifi before this
        // point.
        assertEquals("共21首，已下载0首", text(R.id.download_count));
        assertEquals("Slow Morning", ((TextView) list.getChildAt(0).findViewById(R.id.store_music_name)).getText());

        // Playback is started on wifi, so the mobile-data consent setting does not come into play.
        network(ConnectivityManager.TYPE_WIFI);
        PlayerService service = ((PlayerServiceDelegate) current()).getPlayerService();
        // The list has no header rows, so row 2 is the third-newest share, sids.get(2).
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertTrue(until(service::isPlaying));
        assertEquals((int) sids.get(2), service.getCurrentEntry().getSharer().getShareId());
        // The row of the playing entry has its number drawn in the highlight colour.
        assertEquals(0xFFFF6A00, ((TextView) list.getChildAt(2).findViewById(R.id.list_num)).getCurrentTextColor());

        current().findViewById(R.id.random_play).performClick();
        assertEquals(IPlaylist.PlayMode.Random, service.getPlaylist().getPlayMode());
        List<Integer> order = new ArrayList<>();
        for (PlaylistEntry e : service.getPlaylist().getPlaylist()) order.add(e.getSharer().getShareId());
        // Random mode must reorder the playlist but keep the same entries. An unchanged order
        // among 21 entries would be a one-in-21! shuffle.
        assertNotEquals(sids, order);
        assertEquals(new HashSet<>(sids), new HashSet<>(order));
        network(ConnectivityManager.TYPE_MOBILE);

        // After the swipe, row 0 shows its delete button. Deleting it removes sids.get(0) in the
        // server state and from the list, and the count label drops to 20.
        View row = swipeOpen(list, 0);
        row.findViewById(R.id.store_list_delete).performClick();
        assertTrue(until(() -> !favourites(uid).contains(sids.get(0)) && list.getAdapter().getCount() == 20
                && "共20首，已下载0首".equals(text(R.id.download_count))));

        // Row 0 now holds the former second-newest share. Its share button opens the share screen
        // filled with that song's name.
        list.getChildAt(0).findViewById(R.id.store_list_share).performClick();
        run(50);
        assertEquals("南风", ((TextView) current(ShareMusicActivity.class).findViewById(R.id.new_share_song_name)).getText());
        back();

        current().findViewById(R.id.multi_pick).performClick();
        run(50);
        ListView edit = current(EditStoreMusicsActivity.class).findViewById(R.id.edit_store_list);
        // Row 0 and row 2 of the edit list hold sids 1 and 3, because sids 0 was deleted earlier.
        edit.getChildAt(0).performClick();
        edit.getChildAt(2).performClick();
        current().findViewById(R.id.edit_delete).performClick();
        assertTrue(until(() -> favourites(uid).size() == 18));
        assertFalse(favourites(uid).contains(sids.get(1)) || favourites(uid).contains(sids.get(3)));
        ((ToggleButton) current().findViewById(R.id.edit_all)).setChecked(true);
        current().findViewById(R.id.edit_delete).performClick();
        assertTrue(until(() -> favourites(uid).isEmpty()));
        current().findViewById(R.id.edit_complete).performClick();
        assertTrue(until(() -> current() instanceof MainActivity));
        // With no favourites left, the tab shows its empty-state view.
        assertTrue(until(() -> current().findViewById(R.id.none_store).getVisibility() == View.VISIBLE));
    }

    @Test
    public void onWifiFavouritesAreDownloadedAndOffWifiOnlyDownloadedOnesPlay() throws Exception {
        // Three favourites are made for song ids 1001 to 1003. The rows show them newest first, so
        // row i holds mid 1003 - i.
        int uid = signUp("13800090002", "离线听", "secret2");
        for (int mid = 1001; mid <= 1003; mid++) favourite(mid);
        network(ConnectivityManager.TYPE_WIFI);
        // Signed in again, the app fetches the favourites and downloads them, in this test's first
        // process, which comes after the other test's: the files go to this app's own folder.
        login("13800090002", "secret2");
        ListView list = openTab();
        assertTrue(until(() -> "共3首，已下载3首".equals(text(R.id.download_count))));
        run(50);
        File dir = new File(current().getExternalCacheDir(), "download");
        for (int i = 0; i < 3; i++) {
            assertTrue(song(1003 - i, dir).exists());
            ImageView state = list.getChildAt(i).findViewById(R.id.store_download_state);
            // The download-state icon must be created from the loaded drawable.
            assertEquals(R.drawable.store_loaded, shadowOf(state.getDrawable()).getCreatedFromResId());
        }

        network(ConnectivityManager.TYPE_MOBILE);
        // A favourite added off wifi is listed but not downloaded, so the label shows 4 in total
        // with 3 downloaded.
        int newest = favourite(1004);
        assertTrue(until(() -> "共4首，已下载3首".equals(text(R.id.download_count))));
        assertFalse(song(1004, dir).exists());
        PlayerService service = ((PlayerServiceDelegate) current()).getPlayerService();
        // Row 0 is the undownloaded 1004. Off wifi the player skips it and plays position 1, which
        // is 1003, from its local file.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(until(service::isPlaying));
        assertEquals(1, service.getPosition());
        assertEquals(song(1003, dir).getAbsolutePath(), service.getCurrentEntry().getTrack().getStream());

        // Row 1 is 1003. Deleting it removes both its file and its favourite, keeps 1004, and
        // leaves 2 of the 3 downloaded.
        swipeOpen(list, 1).findViewById(R.id.store_list_delete).performClick();
        assertTrue(until(() -> !song(1003, dir).exists() && favourites(uid).size() == 3));
        assertTrue(favourites(uid).contains(newest));
        assertTrue(until(() -> "共3首，已下载2首".equals(text(R.id.download_count))));
    }

    /** The downloaded file of a catalogue song, named as the download manager names it. */
    private File song(int mid, File dir) {
        // The name is the MD5 of the full song URL with ".mp3" appended, even though the source is
        // a .wav file.
        return new File(dir, AndroidMD5.MD5(SERVER.httpBase() + "/media/song/" + mid + ".wav") + ".mp3");
    }

    /** A new process that finds the session saved and loads the favourites. */
    private void restart(int count) throws Exception {
        // Restarting and waiting for the loaded count ensures every page of favourites has arrived
        // before the list is read.
        restart();
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().size() == count));
    }

    private ListView openTab() {
        // The "checkTab" extra 1 opens the favourites tab, and the short run lets the list fill.
        start(new Intent(MiaApplication.getInstance(), MainActivity.class).putExtra("checkTab", 1), -1);
        run(100);
        return current().findViewById(R.id.store_list);
    }

    /** Drags the row to the left, as a finger does, and lets it settle. */
    private View swipeOpen(ListView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Twelve moves go from x = 280 to x = 60 in 20-pixel steps, timed from t + 20 to t + 240
        // ms. The lift comes at t + 300, after a 240-pixel drag to the left.
        for (int x = 280; x >= 60; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 60, y, 0));
        run(300);
        // Child 1 of the row is the hidden menu. A scroll offset equal to its width means the menu
        // has settled fully open.
        View menu = ((ViewGroup) row).getChildAt(1);
        assertEquals(menu.getWidth(), row.getScrollX());
        return row;
    }

    /** Shares the song as the signed-in user and stars the share, through the app's requests. */
    private int favourite(int mid) {
        // The share id is returned, so callers can match rows and server entries.
        int sid = ShareSteps.share(this, mid, "", "", 0, 0);
        call(l -> RequestApi.addFavoriteMusic(sid, l));
        return sid;
    }

    /** The share ids the stand-in keeps as the user's favourites. */
    private static List<Integer> favourites(int uid) {
        List<Integer> out = new ArrayList<>();
        // Keeps the "favs" entries of this user in stored order and collects their share ids.
        for (JsonElement e : state().getAsJsonArray("favs")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("uid").getAsInt() == uid) out.add(f.get("sid").getAsInt());
        }
        return out;
    }
}
