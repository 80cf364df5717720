/*
 * Checks MainActivity's three tabs. The checkTab extra picks the tab shown first, and tab clicks
 * switch between them. A favourite on an explore card shows a snack bar tip, and a later intent
 * with checkTab switches the running activity.
 */
package com.solnevia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void tabsFollowClicksAndCheckTabAndTipsShow() throws Exception {
        signUp("13800040031", "阿青", "pass1234");
        call(l -> RequestApi.shareMusic(1001, "晨雾很好听", "上海", 31.2, 121.4, l));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = (MainActivity) start(intent.putExtra("checkTab", 1), -1);
        // checkTab 1 selects the store, the second of the explore, store and profile tags that
        // shown checks.
        assertTrue(until(() -> shown(main) == 1));

        main.findViewById(R.id.tab_profile).performClick();
        assertTrue(until(() -> shown(main) == 2));
        main.findViewById(R.id.tab_explore).performClick();
        // The explore card's favourite button is awaited as well, because the fragment may show
        // before its cards load.
        assertTrue(until(() -> shown(main) == 0 && main.findViewById(R.id.favorite_imageview) != null));
        main.findViewById(R.id.favorite_imageview).performClick();
        View snackBar = main.findViewById(R.id.main_snack_bar);
        assertTrue(until(() -> texts(snackBar).contains("收藏成功")));

        // The second intent reaches the existing activity: shown still reads the first main, which
        // must now show profile.
        current().startActivity(new Intent(intent).putExtra("checkTab", 2));
        run(50);
        assertEquals(2, shown(main));
    }

    /** The one tab whose fragment is on screen, or -1. */
    private static int shown(MainActivity main) {
        List<String> tags = Arrays.asList("explore", "store", "profile");
        int shown = -1;
        for (int i = 0; i < tags.size(); i++) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tags.get(i));
            if (f != null && f.isVisible()) {
                // A second visible fragment makes the answer -1; for example, with explore and
                // profile both visible, -1 is returned at profile.
                if (shown >= 0) return -1;
                shown = i;
            }
        }
        return shown;
    }
}
