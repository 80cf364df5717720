/*
 * A single Robolectric test that favourites and spreads a share from its radio card on the explore
 * tab, then unfavourites it on the detail screen and checks the card follows. Class setup places
 * the device by the mia.location property and clears it afterwards. The fields main and card hold
 * the opened main screen and the found card, and icon and tipShown read them, so the card must be
 * found first. FavoriteManager's list is checked to confirm each favourite reached the app's
 * state.
 */
package com.solnevia.android.ui.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.MusicDetailActivity;
import com.solnevia.android.ui.ShareSteps;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourite and spread from a radio card, which update the card locally, and the card's refresh after its detail page. */
@RunWith(RobolectricTestRunner.class)
public class RadioCardSocialTest extends AppHost {

    private Activity main;
    private View card;

    /** The device is far from everyone else's shares when the app starts, so the nearest card is this test's. */
    @BeforeClass
    public static void farAway() {
        System.setProperty("mia.location", "-45.87,170.50,但尼丁,");
    }

    @AfterClass
    public static void noFix() {
        System.clearProperty("mia.location");
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource the drawable was made from, so icon checks
        // compare resource ids.
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean tipShown(String tip) {
        // Polls the main snack bar's texts until the tip shows; false if until gives up.
        return until(() -> texts(main.findViewById(R.id.main_snack_bar)).contains(tip));
    }

    /** The card of the share by the given sharer, once the pager shows it. */
    private View cardBy(String sharer) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Only pages the pager has attached as children are searched, so this returns null until
        // the card is laid out, and the first match wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(sharer)) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void favouritesAndSpreadsOnTheCardAndRefreshesItAfterTheDetail() throws Exception {
        signUp("13800062001", "南岛人", "pw6201");
        int sid = ShareSteps.share(this, 1012, "远方", "但尼丁", -45.87, 170.50);
        signUp("13800062002", "过路人", "pw6202");

        main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        // The assignment inside the condition stores the found card in the field for the later
        // helpers.
        assertTrue(until(() -> (card = cardBy("南岛人")) != null));
        assertEquals("0人收藏", text(card, R.id.favorite_textview));

        card.findViewById(R.id.favorite_imageview).performClick();
        assertTrue(tipShown("收藏成功"));
        assertEquals("1人收藏", text(card, R.id.favorite_textview));
        assertEquals(R.drawable.favorite_yes_icon, icon(R.id.favorite_imageview));
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().size() == 1));
        // The favourite list keeps the share id as a string, hence String.valueOf.
        assertEquals(String.valueOf(sid), FavoriteManager.getInstance().getFavoriteList().get(0).sID);

        card.findViewById(R.id.infect_imageview).performClick();
        assertTrue(tipShown("妙推成功"));
        assertEquals(R.drawable.infect_yes_icon, icon(R.id.infect_imageview));
        // The spread adds one entry to infect_layout and hides the hint.
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.infect_layout)).getChildCount());
        assertEquals(View.GONE, card.findViewById(R.id.infect_hint_textview).getVisibility());
        // A second spread of the same share is refused with a tip.
        card.findViewById(R.id.infect_imageview).performClick();
        assertTrue(tipShown("你已经妙推过啦！"));

        // Unfavoured in the detail page, the card follows once back.
        card.findViewById(R.id.cardview).performClick();
        assertTrue(until(() -> current() instanceof MusicDetailActivity));
        Activity detail = current();
        assertEquals("1人收藏", text(R.id.favorite_text_textview));
        detail.findViewById(R.id.detail_head_collect).performClick();
        assertTrue(until(() -> FavoriteManager.getInstance().getFavoriteList().isEmpty()));
        back();
        // Waits both for the return to the main screen and for the card's count to drop back to 0.
        assertTrue(until(() -> current() == main && text(card, R.id.favorite_textview).equals("0人收藏")));
        assertEquals(R.drawable.favorite_no_icon, icon(R.id.favorite_imageview));
    }
}
