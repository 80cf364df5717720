/*
 * Runs the app end to end against the server: the first user shares a song, and a second user
 * signs up, follows the first and stars that share. The first user then signs back in and opens
 * the profile tab. The test checks the unread badge count and that the message centre lists both
 * notices, newest first. Each notice must open the follower's profile or the shared song, and the
 * badge must be hidden once the user is back on the main screen. Requests made through call() act
 * as whoever signed in last, so the order of signUp, call and login matters.
 */
package com.solnevia.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.ShareSteps;
import com.solnevia.android.ui.profile.GuestProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The message centre, opened from the unread badge of the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MessageCenterActivityTest extends AppHost {
    private static final String PWD = "pw8888";

    @Test
    public void followOpensProfileOthersOpenTheShareAndBadgeClears() throws Exception {
        int me = signUp("13800080031", "信主", PWD);
        int sid = ShareSteps.share(this, 1005, "听听", "楼下", 31.2, 121.4);
        int fan = signUp("13800080032", "信客", PWD);
        // This runs as the second user, because signUp leaves the newest account signed in.
        call(l -> RequestApi.follow(true, String.valueOf(me), l));
        call(l -> RequestApi.addFavoriteMusic(sid, l));
        login("13800080031", PWD);

        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        View badge = current().findViewById(R.id.message_layout);
        // The wait checks that the badge has a width, so the tap below lands on a laid-out view.
        // It also checks that the share list has loaded the note given to the share.
        assertTrue(until(() -> badge.getVisibility() == View.VISIBLE && badge.getWidth() > 0
                && find(current().getWindow().getDecorView(), "听听") != null));
        assertEquals("2条新消息", ((TextView) current().findViewById(R.id.notify_count)).getText().toString());
        tap(badge);
        assertTrue(until(() -> current() instanceof MessageCenterActivity));
        ListView list = current(MessageCenterActivity.class).findViewById(R.id.message_list);
        // Rows are newest first: the star, made after the follow, is row 0 and the follow is row
        // 1.
        assertTrue(until(() -> list.getChildCount() == 2));
        assertEquals("关注了你", text(list.getChildAt(1), R.id.message_text));
        assertEquals("信客", text(list.getChildAt(0), R.id.message_user_name));
        assertEquals("收藏了你的分享：远方的站台", text(list.getChildAt(0), R.id.message_text));

        // The follow notice opens the follower's profile, which is identified by the "userid"
        // extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        run(50);
        assertEquals(fan, current(GuestProfileActivity.class).getIntent().getIntExtra("userid", 0));
        back();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(until(() -> current() instanceof MusicDetailActivity));
        MusicDetailInfo detail = (MusicDetailInfo) current().getIntent().getSerializableExtra("MusicDetailInfo");
        assertEquals(sid, detail.social.shareId);
        assertEquals("远方的站台", detail.music.getMusicName());
        back();
        // The first back closes the song detail and the second closes the message centre.
        back();
        assertTrue(current() instanceof MainActivity);
        // Opening the message centre counts as reading the notices, so the badge is hidden rather
        // than removed from the layout.
        assertEquals(View.INVISIBLE, current().findViewById(R.id.message_layout).getVisibility());
    }
}
