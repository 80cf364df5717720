package com.solnevia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;
import com.solnevia.android.AppHost;
import com.solnevia.android.websocket.WebSocketHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiaApplicationTest extends AppHost {

    @Test
    public void setsUpConnectsAndKeepsHawkValuesAcrossInit() throws Exception {
        assertTrue(until(() -> WebSocketHelper.getInstance().isConnected()));
        Hawk.put("key", "value");
        restart();
        assertEquals("value", Hawk.get("key"));
    }
}
