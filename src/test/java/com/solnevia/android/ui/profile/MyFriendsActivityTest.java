/*
 * Builds a user with fans and follows through the app's requests, then checks the fans and follows
 * lists of the own-profile screen. It covers their counts in the tab labels, paging, following
 * back from a row, the user search and its cancel, and opening a row's profile. The second test
 * checks that a second page of fans loads in full.
 */
package com.solnevia.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Fans and follows of one's own profile (MyFriendsActivity), and the user search there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MyFriendsActivityTest extends AppHost {
    private static final String PWD = "pw8888";

    @Test
    public void listsArePagedSearchFindsUsersRowsFollowAndOpen() throws Exception {
        int me = signUp("13800080021", "辛主", PWD);
        int[] users = new int[12];
        for (int i = 0; i < 12; i++) {
            // Appending 10 + i gives each user a distinct two-digit ending to the login number.
            // Each sign-up acts as the new user, so the follow right after it comes from that
            // user.
            users[i] = signUp("138000801" + (10 + i), "辛友" + (i + 1), PWD);
            // Only the first eleven follow me, so users[11] is followed but is not a fan.
            if (i < 11) call(l -> RequestApi.follow(true, String.valueOf(me), l));
        }
        login("13800080021", PWD);
        for (int i = 1; i < 12; i++) {
            String uid = String.valueOf(users[i]);
            call(l -> RequestApi.follow(true, uid, l));
        }

        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        assertTrue(until(() -> "11".equals(text(current().getWindow().getDecorView(), R.id.user_fans))));
        tap(current().findViewById(R.id.user_fans));
        MyFriendsActivity friends = current(MyFriendsActivity.class);
        View page = friends.getWindow().getDecorView();
        ListView list = friends.findViewById(R.id.user_list);
        assertEquals("粉丝 11", text(page, R.id.fans_radio));
        // Eleven fans show first as 11 items, and one drag gives 12: a page of 10 plus one extra
        // item, then all 11 plus it.
        assertTrue(until(() -> list.getCount() == 11));
        // The fans list puts users[10], the last to follow, first. users[0] comes last at child
        // 10.
        assertEquals("辛友11", text(list.getChildAt(0), R.id.nick_name));
        dragUp(list);
        assertTrue(until(() -> list.getCount() == 12));
        assertEquals("辛友1", text(list.getChildAt(10), R.id.nick_name));

        ToggleButton followBack = list.getChildAt(10).findViewById(R.id.follow_toggle);
        assertTrue(!followBack.isChecked());
        // Following back the one fan not yet followed raises the follow count from 11 to 12, on
        // the tab label and on the server.
        tap(followBack);
        assertTrue(until(() -> "关注 12".equals(text(page, R.id.follow_radio))));
        assertTrue(call(l -> RequestApi.getUserInfo(me, l)).contains("\"followCnt\":\"12\""));

        tap(friends.findViewById(R.id.follow_radio));
        // The follows list starts with users[0], the follow just made. Its 12 follows go from 11
        // items to 13 after a drag.
        assertTrue(until(() -> list.getCount() == 11 && "辛友1".equals(text(list.getChildAt(0), R.id.nick_name))));
        dragUp(list);
        assertTrue(until(() -> list.getCount() == 13));

        EditText search = friends.findViewById(R.id.search_edit);
        search.setText("辛友");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search lists every user whose nickname matches, and while it shows, the tab
        // indicator is hidden.
        assertTrue(until(() -> list.getCount() == 13 && "辛友2".equals(text(list.getChildAt(1), R.id.nick_name))));
        assertEquals(View.GONE, friends.findViewById(R.id.tab_indicator).getVisibility());
        tap(friends.findViewById(R.id.cancel));
        // Cancel clears the text and brings back the tabs and an 11-item list.
        assertTrue(until(() -> list.getCount() == 11));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.tab_indicator).getVisibility());
        assertEquals("", search.getText().toString());

        tap(list.getChildAt(0));
        GuestProfileActivity profile = current(GuestProfileActivity.class);
        // The profile opens for users[0], the user in the top row, passed in the "userid" extra.
        assertEquals(users[0], profile.getIntent().getIntExtra("userid", 0));
    }

    @Test
    public void aFullSecondPageOfFansShows() throws Exception {
        int me = signUp("13800080050", "壬主", PWD);
        // Twenty-one fans, each following right after signing up.
        for (int i = 0; i < 21; i++) {
            signUp("138000805" + (10 + i), "壬友" + i, PWD);
            call(l -> RequestApi.follow(true, String.valueOf(me), l));
        }
        login("13800080050", PWD);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        assertTrue(until(() -> "21".equals(text(current().getWindow().getDecorView(), R.id.user_fans))));
        tap(current().findViewById(R.id.user_fans));
        ListView list = current().findViewById(R.id.user_list);
        assertTrue(until(() -> list.getCount() == 11));
        run(1000);
        dragUp(list);
        // Two pages of 10 make 20 fans, plus the extra item, for a count of 21. The first page
        // showed 11 in the same way.
        assertTrue(until(() -> list.getCount() == 21));
    }
}
