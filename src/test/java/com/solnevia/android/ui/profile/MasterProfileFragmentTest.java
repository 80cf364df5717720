/*
 * Checks the own-profile tab of the main screen: the header's counts, name and avatar, and a share
 * list with one header that loads ten shares per page. It also covers playing one share or all
 * shares as a radio, starring, deleting through a confirm dialog, and opening a share's detail
 * screen. The other tests check the badge for a pushed unread message, and that paging and the
 * radio keep working after leaving for settings and returning. The fragment is looked up by its
 * "profile" tag, and row() maps adapter positions to on-screen children.
 */
package com.solnevia.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ProfileShareBean;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.settings.MessageCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The own profile tab (checkTab 2 of the main screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MasterProfileFragmentTest extends AppHost {
    private static final String PWD = "pw8888";

    @Test
    public void showsOwnSharesTenAtATimeAndActsOnThem() throws Exception {
        int me = signUp("13800080001", "主页甲", PWD);
        int fan = signUp("13800080002", "粉丝乙", PWD);
        call(l -> RequestApi.follow(true, String.valueOf(me), l));
        login("13800080001", PWD);
        call(l -> RequestApi.follow(true, String.valueOf(fan), l));
        // Eleven shares, with notes 分享1001 to 分享1011.
        share(11, "分享");

        network(ConnectivityManager.TYPE_WIFI);
        View tab = profileTab();
        ListView list = tab.findViewById(R.id.share_list);
        // Eleven shares show as a first page of 10, plus the header and one more item, making a
        // count of 12.
        assertTrue(until(() -> list.getCount() == 12 && "1".equals(text(tab, R.id.user_fans))));
        // The list's adapter wraps MyShareAdapter, whose count and data hold shares only.
        MyShareAdapter adapter = (MyShareAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter();
        assertEquals("主页甲", text(tab, R.id.user_name));
        assertEquals("1", text(tab, R.id.user_follow));
        assertTrue(until(() -> showsImage(tab.findViewById(R.id.user_icon), avatar(me))));
        // Newest first: the last share made is at position 0.
        assertEquals("分享1011", text(row(list, 0), R.id.share_content));

        dragUp(list);
        // One drag loads the last share, so the adapter holds all 11, and the oldest is at
        // position 10.
        assertTrue(until(() -> adapter.getCount() == 11));
        assertEquals("分享1001", text(row(list, 10), R.id.share_content));

        PlayerService player = current(MainActivity.class).getPlayerService();
        tap(row(list, 1).findViewById(R.id.play_music));
        assertTrue(until(() -> player.isPlaying()));
        // The track now current is the song of the share whose play button was tapped.
        assertEquals(adapter.getData().get(1).getMusic().getMusicName(),
                player.getCurrentEntry().getTrack().getName());
        tap(tab.findViewById(R.id.radio_play));
        // The radio builds its playlist from all 11 shares, not just the page on screen.
        assertTrue(until(() -> player.isPlaying() && player.getPlaylist().getTotalSize() == 11));

        ProfileShareBean starred = adapter.getData().get(2);
        tap(row(list, 2).findViewById(R.id.store_toggle));
        // The share id is found quoted in the favourites response and, in the check below,
        // unquoted and followed by a comma in the share list, matching each response's own form.
        assertTrue(until(() -> call(l -> RequestApi.getFavoriteList(0, 20, l))
                .contains("\"sID\":\"" + starred.getMusic().getShareId() + "\"")));

        ProfileShareBean deleted = adapter.getData().get(3);
        tap(row(list, 3).findViewById(R.id.delete));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定删除").performClick();
        // One of 11 is deleted, so the adapter drops to 10.
        assertTrue(until(() -> adapter.getCount() == 10));
        assertFalse(adapter.getData().contains(deleted));
        assertFalse(call(l -> RequestApi.getShareList(me, 1, 20, l))
                .contains("\"sID\":" + deleted.getMusic().getShareId() + ","));

        ProfileShareBean opened = adapter.getData().get(0);
        tap(row(list, 0));
        MusicDetailInfo detail = (MusicDetailInfo) current(MusicDetailActivity.class).getIntent()
                .getSerializableExtra("MusicDetailInfo");
        // The detail screen receives a serialized MusicDetailInfo whose share id is the tapped
        // share's.
        assertEquals(opened.getMusic().getShareId(), detail.social.shareId);
    }

    @Test
    public void badgeShowsPushedUnreadCountAndOpensMessages() throws Exception {
        int other = signUp("13800080003", "来客丙", PWD);
        // The second user signed up is the one whose tab is opened.
        int me = signUp("13800080004", "主页丁", PWD);
        View tab = profileTab();
        View badge = tab.findViewById(R.id.message_layout);
        assertTrue(until(() -> "主页丁".equals(text(tab, R.id.user_name))));
        // With no unread messages the badge is INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // A follow event is sent as the other user from another device, aimed at my id. The open
        // tab must then show one new message with that user's avatar.
        otherDevice("13800080003", PWD, "User.Post.Follow", "{\"uid\":" + me + ",\"type\":1}");
        assertTrue(until(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1条新消息", text(tab, R.id.notify_count));
        assertTrue(until(() -> showsImage(tab.findViewById(R.id.notify_icon), avatar(other))));

        tap(badge);
        assertTrue(current() instanceof MessageCenterActivity);
    }

    @Test
    public void radioAndPagingGoOnAfterReturningToTheTab() throws Exception {
        signUp("13800080006", "主页庚", PWD);
        share(11, "先");
        network(ConnectivityManager.TYPE_WIFI);
        View tab = profileTab();
        ListView list = tab.findViewById(R.id.share_list);
        // Counts only the shares in the wrapped adapter, leaving out the header and the extra
        // item.
        java.util.function.IntSupplier shares = () ->
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
        assertTrue(until(() -> list.getCount() == 12));
        dragUp(list);
        assertTrue(until(() -> shares.getAsInt() == 11));
        PlayerService player = current(MainActivity.class).getPlayerService();
        tap(tab.findViewById(R.id.radio_play));
        assertTrue(until(player::isPlaying));

        // Ten more shares are made while the tab is still open, and are only picked up after the
        // user returns from settings.
        share(10, "后");
        tap(tab.findViewById(R.id.setting));
        back();
        tap(tab.findViewById(R.id.radio_play));
        assertTrue(until(player::isPlaying));
        // On return, the list starts again from a first page of 10. With 11 + 10 = 21 shares, one
        // drag makes it 20.
        assertTrue(until(() -> shares.getAsInt() == 10));
        dragUp(list);
        assertTrue(until(() -> shares.getAsInt() == 20));
    }

    /** Shares songs 1001 on as the signed-in user, each with the note and its song id. */
    private void share(int count, String note) {
        for (int i = 0; i < count; i++) {
            // Songs 1001 up to 1000 + count, each note ending with its song id.
            int song = 1001 + i;
            call(l -> RequestApi.shareMusic(song, note + song, "楼下", 31.2, 121.4, l));
        }
    }

    private View profileTab() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        // The fragment is not always attached right after start, so its tag is waited for before
        // its view is read.
        assertTrue(until(() -> current(MainActivity.class).getSupportFragmentManager()
                .findFragmentByTag("profile") != null));
        return current(MainActivity.class).getSupportFragmentManager().findFragmentByTag("profile").getView();
    }

    /** The row on screen for the adapter's position (the list has one header). */
    private static View row(ListView list, int position) {
        // Adds 1 for the header and subtracts the first visible position. At the top, position 0
        // is child 1.
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }
}
