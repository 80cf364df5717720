/*
 * Checks the session the app opens when it connects. A fresh install registers a guest that the
 * server records, and a signed-up user's stored token survives a restart. A stored token the
 * server never issued brings exactly one LoginFailed event. restartWatchingLogins simulates a new
 * process by killing the app, registering a listener, and then running onCreate.
 */
package com.solnevia.android.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnevia.android.AppHost;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.model.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** The session the app opens on each connect: a guest, or the stored user's. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppHost {

    /**
     * The copy-on-write list lets the test read the states while events may still be arriving.
     */
    public static class Logins {
        final List<LoginChangeEvent.State> states = new CopyOnWriteArrayList<>();

        public void onEvent(LoginChangeEvent event) {
            states.add(event.getState());
        }
    }

    @Test
    public void freshInstallRegistersAsGuest() throws Exception {
        UserManager users = UserManager.getInstance();
        assertTrue(until(users::isLoginAsGuest));
        assertFalse(users.isLogin());
        // The server keeps guests under their guid, so the app's guid must appear there.
        assertTrue(state().getAsJsonObject("guests").has(users.getGuid()));
    }

    @Test
    public void storedUserKeepsItsSessionAndAnUnissuedTokenIsRefused() throws Exception {
        int uid = signUp("13800030001", "会话", "pass301");
        String token = UserManager.getInstance().getToken();
        Logins logins = restartWatchingLogins();
        assertTrue(until(() -> logins.states.contains(LoginChangeEvent.State.LoginSuccess)));
        assertEquals(uid, UserManager.getInstance().getUserId());
        assertEquals(token, UserManager.getInstance().getToken());
        assertFalse(UserManager.getInstance().isLoginAsGuest());

        UserManager.User user = UserManager.getInstance().getUser();
        // This is a token of the same form that the server never issued.
        user.token = "0123456789abcdef0123456789abcdef";
        UserManager.getInstance().setUser(user);
        Logins refused = restartWatchingLogins();
        assertTrue(until(() -> refused.states.contains(LoginChangeEvent.State.LoginFailed)));
        // A refused token brings one failure and no further login event.
        assertEquals(List.of(LoginChangeEvent.State.LoginFailed), refused.states);
    }

    /** A new process of the app, with what it stored. */
    private Logins restartWatchingLogins() throws Exception {
        kill();
        Logins logins = new Logins();
        // The listener is registered before onCreate, because the startup connect posts its login
        // event during or soon after onCreate, and a later registration could miss it.
        EventBus.getDefault().register(logins);
        MiaApplication.getInstance().onCreate();
        return logins;
    }
}
