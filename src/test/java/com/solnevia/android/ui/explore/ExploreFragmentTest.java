package com.solnevia.android.ui.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A width at which the pager's page offsets add up exactly (8dp margins on 256dp pages): on
// others the float offsets can put the last page at "previous page, offset 0.99".
@Config(qualifiers = "w304dp-h640dp")
public class ExploreFragmentTest extends AppHost {

    @Test
    public void nearbySharesAsCardsMoreNearTheEndTipPastTheLastKeptAcrossLeaving() throws Exception {
        System.setProperty("mia.location", "22.54,114.05,深圳市,福田区");
        signUp("13800050001", "分享者", "pass123");
        for (int i = 0; i < 9; i++) {
            final int song = 1001 + i;
            final String note = "note " + i;
            call(l -> RequestApi.shareMusic(song, note, null, 22.54, 114.05, l));
        }
        // A second user spreads and stars the first share.
        signUp("13800050002", "路人", "pass123");
        String nearby = call(l -> RequestApi.getNearbyMusics(1, 22.54, 114.05, l));
        JsonObject first = JsonParser.parseString(nearby).getAsJsonObject().getAsJsonObject("v")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        call(l -> RequestApi.infectMusic(first.get("spID").getAsInt(), 22.54, 114.05, "深圳市", l));
        call(l -> RequestApi.addFavoriteMusic(first.get("sID").getAsInt(), l));
        // A new process, which takes the device's place at its start, on a new connection to which
        // nothing nearby has been handed yet.
        restart();

        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertTrue(until(() -> pager.getAdapter().getCount() == 4));
        View card = card(pager, 0);
        assertEquals(List.of("播放", "晨雾", "青檐乐团", "分享者", "分享", "分享者  note 0", "1人收藏", "路人 说说你的想法"),
                texts(card));
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.infect_layout)).getChildCount());
        ImageView cover = card.findViewById(R.id.cover_imageview);
        assertTrue(until(() -> cover.getDrawable() != null
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_cover));

        // Near the end more are fetched; another tab and back, then a new process: the same cards
        // at the same place.
        pager.setCurrentItem(2, false);
        assertTrue(until(() -> pager.getAdapter().getCount() == 8));
        main.findViewById(R.id.tab_store).performClick();
        main.findViewById(R.id.tab_explore).performClick();
        assertEquals(2, pager.getCurrentItem());
        back();
        run(300);
        restart();
        main = openMain();
        ViewPager again = main.findViewById(R.id.viewpager);
        run(1000);
        assertEquals(8, again.getAdapter().getCount());
        assertEquals(2, again.getCurrentItem());
        assertEquals("分享者  note 2", texts(card(again, 2)).get(5));

        // Past the last card, a tip.
        int count;
        do {
            count = again.getAdapter().getCount();
            again.setCurrentItem(count - 1, false);
            run(500);
        } while (again.getAdapter().getCount() > count);
        assertTrue(again.beginFakeDrag());
        again.fakeDragBy(-100);
        again.endFakeDrag();
        assertTrue(texts(main.findViewById(R.id.main_snack_bar)).contains("暂没有更多歌曲了"));
    }

    @Test
    public void leavingWithMoreThanFifteenCardsKeepsFifteenFromTheCurrentOne() throws Exception {
        System.setProperty("mia.location", "22.60,114.10");
        signUp("13800050003", "分享者", "pass123");
        for (int i = 0; i < 20; i++) {
            final int song = 1001 + i % 12;
            final String note = "note " + i;
            call(l -> RequestApi.shareMusic(song, note, null, 22.60, 114.10, l));
        }
        // A new process, which takes the device's place at its start.
        restart();
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertTrue(until(() -> pager.getAdapter().getCount() == 4));
        while (pager.getAdapter().getCount() < 20) {
            final int count = pager.getAdapter().getCount();
            pager.setCurrentItem(count - 1, false);
            assertTrue(until(() -> pager.getAdapter().getCount() > count));
            run(300);
        }
        // Fifteen cards on from the current one are just left.
        int current = pager.getAdapter().getCount() - 16;
        pager.setCurrentItem(current, false);
        String shown = texts(card(pager, current)).get(5);
        back();
        run(300);
        restart();
        ViewPager again = openMain().findViewById(R.id.viewpager);
        run(500);
        assertEquals(15, again.getAdapter().getCount());
        assertEquals(0, again.getCurrentItem());
        assertEquals(shown, texts(card(again, 0)).get(5));
    }

    private MainActivity openMain() {
        return (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
    }

    private static View card(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }
}
