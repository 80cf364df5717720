package com.solnevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.util.AndroidMD5;
import com.solnevia.android.websocket.WebSocketHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.StandInServer;

/**
 * The host's part of a run, what Android and the device do around the app: the server stand-in on
 * loopback with the settings pointing at it, the player service bound by the system, media data
 * sources the media player knows, starting and finishing the activities the app asks for, time
 * passing on the main looper, and a new process (fresh singletons) after each test. Tests and the
 * start extend it, so that the server and the settings are there before the Application starts.
 */
public abstract class AppHost {
    public static final StandInServer SERVER;
    public static final File STATE;

    static {
        try {
            STATE = File.createTempFile("standin", ".json");
            STATE.delete();
            SERVER = StandInServer.start(0, 0, STATE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("mia.server", SERVER.wsUri());
        System.setProperty("mia.search", SERVER.httpBase());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    @BeforeClass
    public static void standIn() {
        // The static block has run: the server is up and the settings point at it.
    }

    public AppHost() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, -1);
    }

    public Activity start(Intent intent, int requestCode) {
        Activity top = current();
        if (top != null) {
            controller(top).pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            stack.add(c);
            requestCodes.add(requestCode);
            c.setup();
            if (top != null) {
                controller(top).stop();
            }
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        return type.cast(current());
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) return c;
        }
        return null;
    }

    /** Lets ms of time pass: the app's own threads run, the main looper's clock moves on. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs time until the condition holds, at most 10 s. */
    public boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    /** Starts what the app asked to start and closes what it finished, as the system does. */
    private void settle() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())
                    || !isActivity(next.getComponent().getClassName())) {
                continue;
            }
            Activity top = current();
            int requestCode = -1;
            if (top != null) {
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                if (r != null) requestCode = r.requestCode;
            }
            start(next, requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            c.pause().stop().destroy();
            stack.remove(i);
            int requestCode = requestCodes.remove(i);
            if (wasTop && i > 0) {
                Activity below = stack.get(i - 1).get();
                if (requestCode >= 0) {
                    shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(),
                            shadowOf(c.get()).getResultIntent());
                }
                stack.get(i - 1).start().resume();
            }
        }
    }

    private boolean isActivity(String name) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The last SMS code the stand-in "sent" to the phone, read off its state file as a tester would. */
    public static String smsCode(String phone) throws Exception {
        String code = null;
        try (java.io.Reader in = new java.io.FileReader(STATE)) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseReader(in)
                    .getAsJsonObject().getAsJsonArray("codes")) {
                if (phone.equals(e.getAsJsonObject().get("phone").getAsString())) {
                    code = e.getAsJsonObject().get("code").getAsString();
                }
            }
        }
        return code;
    }

    /** Registers a new account through the app's requests, then logs in with it; returns its user id. */
    public int signUp(String phone, String nickname, String password) throws Exception {
        final boolean[] done = new boolean[1];
        RequestApi.ResponseListener listener = new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                done[0] = true;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                throw new AssertionError(errMsg);
            }
        };
        RequestApi.authForRegister(phone, listener);
        reply(done);
        RequestApi.register(phone, smsCode(phone), nickname, password, listener);
        reply(done);
        RequestApi.login(phone, AndroidMD5.MD5(password).toLowerCase(), listener);
        reply(done);
        return UserManager.getInstance().getUserId();
    }

    private void reply(boolean[] done) {
        if (!until(() -> done[0])) throw new AssertionError("no reply");
        done[0] = false;
    }

    /** Presses Back on the current screen. */
    public void back() {
        current().onBackPressed();
        run(50);
    }

    /** The visible texts of the current screen, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Draws the current window into a PNG. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Ends the app's process: closes its screens and connection and gives every singleton of the
     * app a new instance, as a new process would have.
     */
    @After
    public void kill() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        requestCodes.clear();
        // A dead process does not reconnect: no retries are left to the old connection.
        com.solnevia.android.app.MiaApplication.getInstance().setCurrentActivity(null);
        Field retries = WebSocketHelper.class.getDeclaredField("reconnectTimes");
        retries.setAccessible(true);
        retries.set(WebSocketHelper.getInstance(), Integer.MAX_VALUE);
        WebSocketHelper.getInstance().cleanUp();
        for (String name : new String[]{"model.UserManager", "model.SettingHelper",
                "model.ExploreManager", "model.ConnectionHelper", "model.MiaDownloadManager", "model.FavoriteManager",
                "service.CacheProxyHelper", "service.LocationHelper", "websocket.WebSocketHelper"}) {
            renew(Class.forName("com.solnevia.android." + name));
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
    }

    private static void renew(Class<?> type) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                f.setAccessible(true);
                Object fresh = null;
                if (f.get(null) != null && !Modifier.isFinal(f.getModifiers())) {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    fresh = c.newInstance();
                }
                f.set(null, fresh);
            }
        }
    }

    /** Sends a request through the app's RequestApi and returns the reply; a refusal fails. */
    public String request(java.util.function.Consumer<RequestApi.ResponseListener> call) {
        final String[] reply = new String[2];
        call.accept(new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                reply[1] = errMsg;
            }
        });
        if (!until(() -> reply[0] != null || reply[1] != null)) throw new AssertionError("no reply");
        if (reply[1] != null) throw new AssertionError(reply[1]);
        return reply[0];
    }

    /** The device moves to a network (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE): Android's broadcast. */
    public void network(int type) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(type, info);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        run(50);
    }

    /** What the device's media player does with a network source: reads the stream to its end. */
    public static void readStream(android.media.MediaPlayer player) throws Exception {
        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        try (java.io.InputStream in = new java.net.URL((String) source.get(shadowOf(player).getDataSource())).openStream()) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
        }
    }

    /** A new process: the old one killed with its player service, then both created anew. */
    public void restart() throws Exception {
        final PlayerService[] old = new PlayerService[1];
        app.bindService(new Intent(app, PlayerService.class), new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, android.os.IBinder binder) {
                old[0] = ((PlayerService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        old[0].onDestroy();
        kill();
        com.solnevia.android.app.MiaApplication.getInstance().onCreate();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
    }
}
