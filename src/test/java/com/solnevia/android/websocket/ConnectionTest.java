/*
 * Exercises the server connection as the test switches the network type and stops and restarts the
 * server. Events records the network, server-connect and login states posted on the EventBus.
 * listen() waits until a guest or user session exists before it registers, so startup traffic is
 * never counted. The tests cover moving the socket between networks along with retry exhaustion,
 * the heartbeat alarm and its pong, and a server outage that sends the app to the offline screen
 * and reopens the session when the server returns.
 */
package com.solnevia.android.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solnevia.android.AppHost;
import com.solnevia.android.event.LoginChangeEvent;
import com.solnevia.android.event.NetworkEvent;
import com.solnevia.android.event.ServerConnectEvent;
import com.solnevia.android.media.BasePlaylist;
import com.solnevia.android.media.PlaylistEntry;
import com.solnevia.android.media.Track;
import com.solnevia.android.model.ConnectionHelper;
import com.solnevia.android.model.SettingHelper;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.settings.OfflineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** The server connection as the network and the server come and go, and its heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppHost {

    /**
     * A single subscriber gathers all three event types into one list in arrival order. The
     * copy-on-write list lets the test read it while events are still being added.
     */
    public static class Events {
        final List<Object> states = new CopyOnWriteArrayList<>();

        public void onEvent(NetworkEvent event) {
            states.add(event.getState());
        }

        public void onEvent(ServerConnectEvent event) {
            states.add(event.getState());
        }

        public void onEvent(LoginChangeEvent event) {
            states.add(event.getState());
        }

        int count(Object state) {
            return Collections.frequency(states, state);
        }
    }

    private Events listen() {
        // Registering only after a session exists keeps the initial connect and login out of the
        // list. The heartbeat test's empty-list check depends on this.
        assertTrue(until(() -> UserManager.getInstance().isLoginAsGuest() || UserManager.getInstance().isLogin()));
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    @Test
    public void networkChangesMoveTheSocketAndForgetMobileConsent() throws Exception {
        Events events = listen();
        WebSocketHelper socket = WebSocketHelper.getInstance();
        // A one-off mobile-data consent is set first, so the test can show that moving to wifi
        // clears it.
        SettingHelper.getInstance().setTempAllow3g(true);
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(ConnectionHelper.CONNECTED_BY_WIFI, ConnectionHelper.getInstance().getConnectionState());
        assertFalse(SettingHelper.getInstance().tempAllow3G());

        network(-1);
        assertEquals(ConnectionHelper.DISCONNECTED, ConnectionHelper.getInstance().getConnectionState());
        // The server is still up: only the app can have closed the socket.
        assertTrue(until(() -> events.count(ServerConnectEvent.STATE.Close) == 1));
        // Loopback stays reachable, so the app's first retry gets back; with no network nothing
        // would be: the server goes away until the retries are used up.
        assertTrue(until(socket::isConnected));
        stopServer();
        // Each retry against the stopped server adds one close, four in all, on top of the first
        // close.
        assertTrue(until(() -> events.count(ServerConnectEvent.STATE.Close) == 5));
        startServer();
        run(500);
        // Once the retries are used up, the server coming back does not reconnect the socket on
        // its own.
        assertFalse(socket.isConnected());

        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(ConnectionHelper.CONNECTED_BY_MOBILE, ConnectionHelper.getInstance().getConnectionState());
        // The move to mobile is what reopens the socket.
        assertTrue(until(socket::isConnected));
        // Only the network states are compared here, in the order they were posted.
        assertEquals(List.of(NetworkEvent.NETWORK_STATE.Wifi, NetworkEvent.NETWORK_STATE.Disconnected,
                NetworkEvent.NETWORK_STATE.Mobile), events.states.stream()
                .filter(s -> s instanceof NetworkEvent.NETWORK_STATE).toList());
    }

    @Test
    public void heartbeatAlarmSendsPingAndPongIsTakenQuietly() throws Exception {
        Events events = listen();
        ShadowAlarmManager.ScheduledAlarm beat = alarm();
        // The heartbeat is an RTC alarm that repeats every 30 seconds.
        assertEquals(AlarmManager.RTC, beat.getType());
        assertEquals(30000, beat.getIntervalMs());
        assertTrue(until(() -> ShadowLog.getLogsForTag("WebSocketHelper").stream()
                .anyMatch(log -> log.msg.equals("Receive a Pong"))));
        run(200);
        assertTrue(WebSocketHelper.getInstance().isConnected());
        // A ping and its pong post no network, connection or login events.
        assertEquals(List.of(), events.states);
    }

    @Test
    public void serverStopGoesOfflineAndItsReturnReopensTheSessionOnExplore() throws Exception {
        signUp("13800030011", "离线", "pass311");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 1);
        MainActivity main = (MainActivity) start(intent, -1);
        // Wifi is set so that the stream plays without needing mobile consent.
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(until(() -> main.getPlayerService() != null));
        PlayerService player = main.getPlayerService();
        player.setPlaylist(new OneSong(SERVER.httpBase() + "/media/song/1.wav"));
        player.play();
        assertTrue(until(player::isPlaying));
        // Listening starts after playback, so only events from the outage are counted.
        Events events = listen();

        stopServer();
        assertTrue(until(() -> current() instanceof OfflineActivity));
        // The same four closes as the retries above come before the app gives up and shows the
        // offline screen, which replaces the main activity and stops playback.
        assertEquals(4, events.count(ServerConnectEvent.STATE.Close));
        assertTrue(until(main::isDestroyed));
        assertTrue(until(() -> !player.isPlaying()));

        startServer();
        assertTrue(until(() -> current() instanceof MainActivity));
        assertTrue(until(() -> events.states.contains(LoginChangeEvent.State.LoginSuccess)));
        // After reconnecting, the app opens a new main activity showing explore, even though the
        // first one started on tab 1.
        assertTrue(current(MainActivity.class).getSupportFragmentManager().findFragmentByTag("explore").isVisible());
    }

    /** A playlist of one song, as the app's lists hand the player. */
    static class OneSong extends BasePlaylist {
        OneSong(String url) {
            Track track = new Track();
            track.setStream(url);
            PlaylistEntry entry = new PlaylistEntry();
            entry.setTrack(track);
            addPlaylistEntry(entry);
        }

        @Override
        public ListType getListType() {
            return ListType.Search;
        }
    }
}
