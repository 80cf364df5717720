/*
 * Runs the first-start guide. Its pager stays shown through a socket drop and reconnect, three
 * forward swipes lead to MainActivity's explore fragment, and a restarted app then goes straight
 * to MainActivity as a guest.
 */
package com.solnevia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.ui.explore.ExploreFragment;
import com.solnevia.android.websocket.WebSocketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest extends AppHost {

    @Test
    public void guideLeadsToExploreOnceThenIsSkipped() throws Exception {
        ViewPager pager = launch().findViewById(R.id.viewpager);
        // A positive width is needed before dragging, because the drag distance is a fraction of
        // it.
        assertTrue(until(() -> pager.getVisibility() == View.VISIBLE && pager.getWidth() > 0));
        // The connection drops and comes back while the guide shows: the new session leaves it shown.
        WebSocketHelper socket = WebSocketHelper.getInstance();
        stopServer();
        assertTrue(until(() -> !socket.isConnected()));
        startServer();
        assertTrue(until(socket::isConnected));
        run(500);
        assertTrue(current() instanceof GuideActivity);
        // Each swipe must advance exactly one page, from 0 to 2, and the swipe from the last page
        // leaves the guide.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            swipeForward(pager);
        }
        assertTrue(until(() -> current() instanceof MainActivity));
        assertTrue(until(() -> current(MainActivity.class).getSupportFragmentManager()
                .findFragmentByTag("explore") instanceof ExploreFragment));

        restart();
        launch();
        assertTrue(until(() -> current() instanceof MainActivity));
        assertTrue(UserManager.getInstance().isLoginAsGuest());
    }

    /** A forward drag of most of the pager's width; then the display's frames let it settle. */
    private void swipeForward(ViewPager pager) {
        pager.beginFakeDrag();
        // A negative offset drags the content leftwards, which pages forward; for a 720px-wide
        // pager the offset is -576px.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        // Forty frames of 16 ms give the settling scroll about 640 ms, and computeScroll steps it
        // once per frame.
        for (int frame = 0; frame < 40; frame++) {
            pager.computeScroll();
            run(16);
        }
    }
}
