/*
 * Opens another user's profile screen by user id, after creating accounts, shares and follows
 * through the app's requests. It checks the header, the share rows, the avatar and the follow
 * toggle. Following and unfollowing are checked both on screen and in the user info the server
 * returns. A follow tap while logged out must open the login screen and leave both the toggle and
 * the server count unchanged. The profile's radio button must start playback again after the user
 * leaves the screen and comes back.
 */
package com.solnevia.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another user's profile (GuestProfileActivity, "userid" extra). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GuestProfileActivityTest extends AppHost {
    private static final String PWD = "pw8888";

    @Test
    public void showsTheirSharesAndFollowingChangesFans() throws Exception {
        // signUp returns the new user's id. The requests made after the second sign-up run as that
        // second user.
        int me = signUp("13800080011", "访客戊", PWD);
        int them = signUp("13800080012", "博主己", PWD);
        call(l -> RequestApi.shareMusic(1003, "第一首", "楼下", 31.2, 121.4, l));
        call(l -> RequestApi.shareMusic(1004, "第二首", "楼下", 31.2, 121.4, l));
        // The profiled user follows me, so their follow count is 1 and their fan count 0.
        call(l -> RequestApi.follow(true, String.valueOf(me), l));
        login("13800080011", PWD);

        View page = profile(them);
        ListView list = page.findViewById(R.id.share_list);
        ToggleButton follow = page.findViewById(R.id.guest_follow_toggle);
        // Two shares give a list count of three, so the list holds one item beyond the shares.
        assertTrue(until(() -> list.getCount() == 3 && "博主己".equals(text(page, R.id.guest_profile_name))));
        assertEquals("0", text(page, R.id.guest_profile_fans));
        assertEquals("1", text(page, R.id.guest_profile_follow));
        assertEquals("第二首", text(list.getChildAt(1), R.id.share_content));
        assertTrue(until(() -> showsImage(page.findViewById(R.id.guest_profile_icon), avatar(them))));
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertFalse(follow.isChecked());

        // Each tap must change the fan count both on screen and in the server's user info.
        // Following, then unfollowing, brings it back to 0.
        tap(follow);
        assertTrue(until(() -> "1".equals(text(page, R.id.guest_profile_fans))));
        assertTrue(call(l -> RequestApi.getUserInfo(them, l)).contains("\"fansCnt\":\"1\""));
        tap(follow);
        assertTrue(until(() -> "0".equals(text(page, R.id.guest_profile_fans))));
        assertTrue(call(l -> RequestApi.getUserInfo(them, l)).contains("\"fansCnt\":\"0\""));

        // On one's own profile the follow toggle is GONE rather than just unchecked.
        View own = profile(me);
        assertTrue(until(() -> "访客戊".equals(text(own, R.id.guest_profile_name))));
        assertEquals(View.GONE, own.findViewById(R.id.guest_follow_toggle).getVisibility());
    }

    @Test
    public void loggedOutFollowGoesToLoginAndRevertsToggle() throws Exception {
        int them = signUp("13800080013", "博主庚", PWD);
        // Logged out through the request layer, so the screen opens with no signed-in user.
        call(RequestApi::logout);
        View page = profile(them);
        ToggleButton follow = page.findViewById(R.id.guest_follow_toggle);
        assertTrue(until(() -> "博主庚".equals(text(page, R.id.guest_profile_name))));

        tap(follow);
        // The login screen must open at once on the tap, with no waiting.
        assertTrue(current() instanceof LoginOrRegisterActivity);
        assertFalse(follow.isChecked());
        // The server's fan count shows that no follow was sent.
        assertTrue(call(l -> RequestApi.getUserInfo(them, l)).contains("\"fansCnt\":\"0\""));
    }

    @Test
    public void radioStartsAgainAfterReturningToTheScreen() throws Exception {
        int them = signUp("13800080014", "博主辛", PWD);
        call(l -> RequestApi.shareMusic(1005, "电台歌", "楼下", 31.2, 121.4, l));
        network(ConnectivityManager.TYPE_WIFI);
        // Main is started with tab 1 only to reach the PlayerService through the
        // PlayerServiceDelegate cast.
        PlayerService player = ((PlayerServiceDelegate) start(new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("checkTab", 1), -1)).getPlayerService();
        View page = profile(them);
        // A count of 2 is the one share plus the extra item seen in the first test.
        assertTrue(until(() -> ((ListView) page.findViewById(R.id.share_list)).getCount() == 2
                && find(page, "电台歌") != null));

        tap(page.findViewById(R.id.guest_radio_play));
        assertTrue(until(player::isPlaying));
        // Tapping the fan count leaves the screen, and back() returns to it, so the second radio
        // tap runs on the returned-to screen.
        tap(page.findViewById(R.id.guest_profile_fans));
        back();
        tap(page.findViewById(R.id.guest_radio_play));
        assertTrue(until(player::isPlaying));
    }

    private View profile(int userId) {
        // Returns the started activity's decor view, so the finds in the tests search the whole
        // window.
        return start(new Intent(RuntimeEnvironment.getApplication(), GuestProfileActivity.class)
                .putExtra("userid", userId), -1).getWindow().getDecorView();
    }
}
