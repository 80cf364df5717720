/*
 * Robolectric tests of the explore tab's pager of nearby share cards, driven through AppHost
 * helpers. Each test seeds shares through RequestApi near a position set in the mia.location
 * property, then restarts the process so the app starts fresh. The tests check the card texts, the
 * extra cards fetched when paging near the end, the cards and position kept across leaving and
 * relaunching, and the tip shown on a drag past the last card. card() reaches a page's view
 * through the adapter's fragment for that position.
 */
package com.solnevia.android.ui.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.ShareSteps;
import com.solnevia.android.ui.profile.GuestProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
// The start's screen size.
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreFragmentTest extends AppHost {

    @Test
    public void nearbySharesAsCardsMoreNearTheEndTipPastTheLastKeptAcrossLeaving() throws Exception {
        // The position is set before any share or restart, so the first fetch after the relaunch
        // is made from it.
        System.setProperty("mia.location", "22.55,114.05,深圳市,福田区");
        int sharer = signUp("13800050001", "分享者", "pass123");
        // Twelve, so that after the relaunch the last card lies nine pages past the restored one,
        // where the pager's float page offsets put it at "previous page, offset 0.99".
        int first = ShareSteps.share(this, 1001, "note 0", null, 22.54, 114.05);
        // Shares 1002 to 1012 with notes "note 1" to "note 11", which with the first make twelve.
        for (int i = 1; i < 12; i++) {
            ShareSteps.share(this, 1001 + i, "note " + i, null, 22.54, 114.05);
        }
        // A second user spreads the first share from nearer the device, and stars it.
        signUp("13800050002", "路人", "pass123");
        String info = call(l -> RequestApi.getShareMusicShareInfo(first, 0, l));
        // The share info's v.data.spID is the id that infectMusic spreads, unlike the share id
        // used for the favourite.
        int spot = JsonParser.parseString(info).getAsJsonObject().getAsJsonObject("v")
                .getAsJsonObject("data").get("spID").getAsInt();
        call(l -> RequestApi.infectMusic(spot, 22.55, 114.05, "深圳市", l));
        call(l -> RequestApi.addFavoriteMusic(first, l));
        // A new process, which takes the device's place at its start.
        restart();

        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The first fetch fills four cards.
        assertTrue(until(() -> pager.getAdapter().getCount() == 4));
        View card = card(pager, 0);
        // Index 5 of a card's texts is the sharer's name and note; the later checks read only that
        // entry.
        assertEquals(List.of("播放", "晨雾", "青檐乐团", "路人", "妙推", "分享者  note 0", "1人收藏", "路人 说说你的想法"),
                texts(card));
        // One child in infect_layout, for the second user's spread.
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.infect_layout)).getChildCount());
        ImageView cover = card.findViewById(R.id.cover_imageview);
        assertTrue(until(() -> cover.getDrawable() != null
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_cover));
        // The sharer's name in the note opens the sharer's profile.
        TextView note = card.findViewById(R.id.recommender_title_textview);
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        // Lets the span's click start the profile screen before it is read.
        run(50);
        assertEquals(sharer, current(GuestProfileActivity.class).getIntent().getIntExtra("userid", 0));
        back();

        // Near the end more are fetched; another tab and back, then a new process: the same cards
        // at the same place.
        pager.setCurrentItem(2, false);
        // Showing page 2 of 4 is near enough to the end to fetch four more, giving 8.
        assertTrue(until(() -> pager.getAdapter().getCount() == 8));
        main.findViewById(R.id.tab_store).performClick();
        main.findViewById(R.id.tab_explore).performClick();
        // Switching tabs away and back keeps the pager's position.
        assertEquals(2, pager.getCurrentItem());
        back();
        // Gives the app time to finish leaving before the process is restarted.
        run(300);
        restart();
        main = openMain();
        ViewPager again = main.findViewById(R.id.viewpager);
        run(1000);
        assertEquals(8, again.getAdapter().getCount());
        assertEquals(2, again.getCurrentItem());
        // Page 2 shows the third share, so the restored cards keep their order.
        assertEquals("分享者  note 2", texts(card(again, 2)).get(5));
        // More near the end are the shares not handed out before the relaunch.
        again.setCurrentItem(7, false);
        assertTrue(until(() -> again.getAdapter().getCount() > 8));
        run(100);
        // Page 8 shows note 8, so the fetch after the relaunch goes on from the shares already
        // handed out.
        assertEquals("分享者  note 8", texts(card(again, 8)).get(5));

        // Past the last card, a tip, once a drag; none on a drag back from it.
        int count;
        // Keeps jumping to the last card until a wait brings no new cards, so the list is
        // exhausted and count is the final size.
        do {
            count = again.getAdapter().getCount();
            again.setCurrentItem(count - 1, false);
            run(500);
        } while (again.getAdapter().getCount() > count);
        View snackBar = main.findViewById(R.id.main_snack_bar);
        assertTrue(again.beginFakeDrag());
        // A positive drag pulls towards the previous page, which must not raise the end tip.
        again.fakeDragBy(100);
        again.endFakeDrag();
        run(500);
        assertFalse(texts(snackBar).contains("暂没有更多歌曲了"));
        again.setCurrentItem(count - 1, false);
        run(500);
        assertTrue(again.beginFakeDrag());
        // Two steps of one drag past the last card; the tip must appear once, not once per step.
        again.fakeDragBy(-50);
        again.fakeDragBy(-50);
        again.endFakeDrag();
        assertEquals(1, Collections.frequency(texts(snackBar), "暂没有更多歌曲了"));
    }

    @Test
    public void cardsSeenAsGuestComeNotAgainAfterLoginLeavingWithMoreThanFifteenKeepsFifteen() throws Exception {
        System.setProperty("mia.location", "22.60,114.10");
        signUp("13800050003", "分享者", "pass123");
        for (int i = 0; i < 20; i++) {
            // Song ids cycle through 1001 to 1012, so later shares repeat songs; the notes stay
            // unique and tell the cards apart.
            final int song = 1001 + i % 12;
            final String note = "note " + i;
            call(l -> RequestApi.shareMusic(song, note, null, 22.60, 114.10, l));
        }
        call(RequestApi::logout);
        // A new process, which takes the device's place at its start; a guest's first cards, then a login.
        restart();
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The guest's first four cards are shown before the login.
        assertTrue(until(() -> pager.getAdapter().getCount() == 4));
        login("13800050003", "pass123");
        // Pages to the end until at least twenty cards are loaded, waiting each time for the count
        // to grow.
        while (pager.getAdapter().getCount() < 20) {
            final int count = pager.getAdapter().getCount();
            pager.setCurrentItem(count - 1, false);
            assertTrue(until(() -> pager.getAdapter().getCount() > count));
            run(300);
        }
        Set<String> notes = new HashSet<>();
        // The twenty shares here, each once (the last pages fetch more, from other places).
        for (int i = 0; i < 20; i++) {
            pager.setCurrentItem(i, false);
            run(50);
            // Set.add is false on a repeat, so any note shown twice among the first twenty pages
            // fails the test.
            assertTrue(notes.add(texts(card(pager, i)).get(5)));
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
        // The card that was current comes back as the first card.
        assertEquals(shown, texts(card(again, 0)).get(5));
    }

    private MainActivity openMain() {
        return (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
    }

    /**
     * Asks the adapter for the fragment at the position and returns its view; a page that was
     * never created yields a null view.
     */
    private static View card(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }
}
