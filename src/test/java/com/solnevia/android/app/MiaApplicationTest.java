/*
 * Checks that a started app connects its socket, and that a second start without mobile network
 * info neither ends any thread with an uncaught exception nor loses a value stored through Hawk
 * before it.
 */
package com.solnevia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.orhanobut.hawk.Hawk;
import com.solnevia.android.AppHost;
import com.solnevia.android.websocket.WebSocketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MiaApplicationTest extends AppHost {

    @Test
    public void setsUpConnectsAndKeepsHawkValuesAcrossInit() throws Exception {
        assertTrue(until(() -> WebSocketHelper.getInstance().isConnected()));
        Hawk.put("key", "value");
        // The next start is on a tablet with no mobile radio and Wi-Fi off; a thread's uncaught
        // exception would end the process.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is kept so that the finally block can put it back;
        // otherwise later tests would keep reporting into this test's list.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Clearing the TYPE_MOBILE entry leaves the connectivity shadow with no mobile network
        // info for the restart.
        shadowOf(getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        try {
            restart();
            run(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Comparing against an empty List.of() prints any collected throwables in the failure
        // message.
        assertEquals(List.of(), crashes);
        assertEquals("value", Hawk.get("key"));
    }
}
