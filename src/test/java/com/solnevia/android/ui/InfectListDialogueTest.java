/*
 * Checks the spreaders dialog on a share's detail screen. 21 users spread one share, and the
 * dialog lists them newest first in pages of 20 plus a footer row. It loads the next page once
 * from the footer and opens the profile of a tapped spreader.
 */
package com.solnevia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.profile.GuestProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfectListDialogueTest extends AppHost {

    private static String nick(ListView list, int row) {
        // Reads the adapter item, not the row view, so rows that are off screen can be checked.
        return ((ResultBeans.InfectListItem) list.getAdapter().getItem(row)).nick;
    }

    @Test
    public void listsSpreadersAPageAtATimeAndOpensTheTappedOnesProfile() throws Exception {
        signUp("13800061100", "原唱人", "pw6100");
        int sid = ShareSteps.share(this, 1002, "海风", "厦门");
        // The infect id that each spread sends is read from the MusicDetailInfo extra of the
        // detail intent.
        int spid = ((MusicDetailInfo) ShareSteps.detailIntent(this, sid).getSerializableExtra("MusicDetailInfo")).social.infectId;
        List<Integer> spreaders = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Each spreader signs up with a two-digit suffix from 01 to 21 and then spreads the
            // share; the list keeps their ids in sign-up order.
            spreaders.add(signUp(String.format("138000611%02d", i + 1), "推手" + i, "pw61"));
            call(l -> RequestApi.infectMusic(spid, 24.4, 118.1, "厦门", l));
        }

        Activity detail = start(ShareSteps.detailIntent(this, sid), 2);
        detail.findViewById(R.id.infect_section_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("21人妙推", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.lv_spreader);
        // The count is 20 spreaders plus the footer; the newest, the last one to spread, comes
        // first.
        assertTrue(until(() -> list.getAdapter().getCount() == 20 + 1));
        assertEquals("推手20", nick(list, 0));

        list.setSelection(list.getAdapter().getCount() - 1);
        run(100);
        // Scrolling stops at the footer twice before the page comes: it is asked for and added once.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(until(() -> list.getAdapter().getCount() == 21 + 1));
        run(300);
        assertEquals(21 + 1, list.getAdapter().getCount());
        assertEquals("推手0", nick(list, 20));

        list.setSelection(20);
        run(100);
        // The child index is the adapter position minus the first visible one, since the list only
        // holds children for visible rows.
        View row = list.getChildAt(20 - list.getFirstVisiblePosition());
        assertEquals(List.of("推手0", "最近分享了 "), texts(row));
        row.performClick();
        assertTrue(until(() -> current() instanceof GuestProfileActivity));
        assertEquals((int) spreaders.get(0), current().getIntent().getIntExtra("userid", 0));
    }
}
