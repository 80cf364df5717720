/*
 * A static initializer starts SERVER on free ports with an unused state file and puts its
 * addresses into system properties before any test runs. Each instance binds PlayerService and
 * sets the media info, then drives the app through launch and start. run and until advance both
 * wall time and the main looper, and after every 10 ms step, settle turns the app's activity
 * starts and finishes into lifecycle calls on stack, whose request codes are held at matching
 * indexes in requestCodes. call, signUp and login send requests through RequestApi and wait by
 * running time. After each test, kill closes the activities and renews singletons by reflection,
 * and startServer brings back a server that stopServer took down.
 */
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
    /**
     * Reassigned by startServer, so callers must read SERVER afresh rather than keep a copy.
     */
    public static StandInServer SERVER;
    public static final File STATE;

    static {
        try {
            // createTempFile only reserves a unique name; the file is deleted at once, so none
            // exists until the server writes one.
            STATE = File.createTempFile("standin", ".json");
            STATE.delete();
            // Ports 0 and 0 let the system choose free ports; stopServer later reads the actual
            // ones back from SERVER.
            SERVER = StandInServer.start(0, 0, STATE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("mia.server", SERVER.wsUri());
        System.setProperty("mia.search", SERVER.httpBase());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order, the last being the top. requestCodes holds the request code at
     * the same index, or −1 when the activity was not started for a result, so both lists must
     * always be added to and removed from together.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private PlayerService playerService;

    @BeforeClass
    public static void standIn() {
        // The static block has run: the server is up and the settings point at it.
    }

    public AppHost() {
        bindPlayerService();
        // Every data source reports a duration of 3000 ms and a preparation delay of 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A request code of −1 marks a start that is not for a result.
        return start(intent, -1);
    }

    public Activity start(Intent intent, int requestCode) {
        Activity top = current();
        if (top != null) {
            // The old top is paused before the new activity is set up and stopped after it, in the
            // order Android uses.
            controller(top).pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            stack.add(c);
            requestCodes.add(requestCode);
            // setup takes the new activity through create, start, resume and visible.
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
        // Null when no activity has been started.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T extends Activity> T current(Class<T> type) {
        // Throws ClassCastException when the top activity is of another type.
        return type.cast(current());
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            // Compares by identity; null when the activity is no longer in the stack.
            if (c.get() == activity) return c;
        }
        return null;
    }

    /** Lets ms of time pass: the app's own threads run, the main looper's clock moves on by ms. */
    public void run(long ms) {
        long done = 0;
        // The do-while always takes at least one step, and the time is rounded up to whole 10 ms
        // steps: run(0) and run(10) each take one step, and run(25) takes three.
        do {
            try {
                // The real sleep gives the app's background threads wall time, while idleFor moves
                // the paused main looper's clock by the same amount.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        } while ((done += 10) < ms);
    }

    /** Runs time until the condition holds, at most 10 s. */
    public boolean until(java.util.function.BooleanSupplier condition) {
        // The limit is in wall time; each check in between runs 20 ms, so both clocks move
        // forward.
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
        // Each read removes the intent from the queue, so the loop drains every start the app has
        // made since the last step.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents such as the camera or the picker, other packages' components and
            // non-activity classes are dropped and never started.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())
                    || !isActivity(next.getComponent().getClassName())) {
                continue;
            }
            if (reuse(next)) {
                continue;
            }
            Activity top = current();
            int requestCode = -1;
            if (top != null) {
                // When the top activity has a for-result start recorded, its request code is used;
                // otherwise the code stays −1.
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                if (r != null) requestCode = r.requestCode;
            }
            start(next, requestCode);
        }
        // Walks from the top down so that removing index i never shifts the indexes still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            // Only a finishing top activity uncovers the one below it; a finishing activity
            // further down is simply destroyed.
            boolean wasTop = i == stack.size() - 1;
            c.pause().stop().destroy();
            stack.remove(i);
            // An int argument makes this remove by index, returning the code stored for the closed
            // activity.
            int requestCode = requestCodes.remove(i);
            if (wasTop && i > 0) {
                Activity below = stack.get(i - 1).get();
                // As Android does: the stopped activity restarts, gets the result, then resumes.
                stack.get(i - 1).restart();
                // A result is delivered only when the closed activity was started for one, using
                // the result code and intent recorded on its shadow.
                if (requestCode >= 0) {
                    shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(),
                            shadowOf(c.get()).getResultIntent());
                }
                stack.get(i - 1).resume();
            }
        }
    }

    /**
     * A singleTask activity already in the stack, or a singleTop one on top, gets the intent through
     * onNewIntent, the activities above it closed, as Android does.
     */
    private boolean reuse(Intent intent) {
        int launchMode;
        try {
            // The launch mode comes from the manifest; an unknown component falls back to a normal
            // start.
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            // Searches from the top down, so the nearest instance of the class is the one
            // considered.
            if (!c.get().getClass().getName().equals(intent.getComponent().getClassName())) continue;
            boolean top = i == stack.size() - 1;
            // The first match decides the outcome: for a standard activity, or a singleTop one
            // that is not on top, a new instance is started even if an older one exists.
            if (launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                    && !(top && launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                return false;
            }
            // Every activity above the match is destroyed and its request code dropped; none of
            // them delivers a result.
            while (stack.size() - 1 > i) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                requestCodes.remove(requestCodes.size() - 1);
            }
            if (top) {
                // A top activity is paused, gets onNewIntent and resumes; one lower down was
                // stopped, so it gets the intent, then restarts and resumes.
                c.pause().newIntent(intent).resume();
            } else {
                c.newIntent(intent).restart().resume();
            }
            return true;
        }
        return false;
    }

    private boolean isActivity(String name) {
        try {
            // Unknown class names count as non-activities, so settle skips them.
            return Activity.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The stand-in's state as saved after its last request, read off its file as a tester would. */
    public static com.google.gson.JsonObject state() {
        try (java.io.Reader in = new java.io.FileReader(STATE)) {
            // Fails with UncheckedIOException while the server has not yet written the file.
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The last SMS code the stand-in "sent" to the phone. */
    public static String smsCode(String phone) {
        String code = null;
        // Later matches overwrite earlier ones, so the code that comes last in the array wins;
        // null when no code matches the phone.
        for (com.google.gson.JsonElement e : state().getAsJsonArray("codes")) {
            if (phone.equals(e.getAsJsonObject().get("phone").getAsString())) {
                code = e.getAsJsonObject().get("code").getAsString();
            }
        }
        return code;
    }

    /** Registers a new account through the app's requests, then logs in with it; returns its user id. */
    public int signUp(String phone, String nickname, String password) throws Exception {
        call(l -> RequestApi.authForRegister(phone, l));
        // Read only after authForRegister has replied, so the server has already recorded the
        // code.
        String code = smsCode(phone);
        call(l -> RequestApi.register(phone, code, nickname, password, l));
        login(phone, password);
        return UserManager.getInstance().getUserId();
    }

    /** Logs in with the account through the app's request. */
    public void login(String phone, String password) {
        // The password goes out as a lowercase MD5 hex string, the same form otherDevice sends.
        call(l -> RequestApi.login(phone, AndroidMD5.MD5(password).toLowerCase(), l));
    }

    /** Presses Back on the current screen. */
    public void back() {
        current().onBackPressed();
        // Running time lets settle close the screen if Back finished it.
        run(50);
    }

    /** The visible texts under the view, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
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

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        // Throws when no view has the id or when that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id on the current screen. */
    public String text(int id) {
        return text(current().getWindow().getDecorView(), id);
    }

    /** The first view under root that shows the text, or null. */
    public static View find(View root, String text) {
        // Needs an exact match of the whole text; the search is depth-first in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the current window into a PNG. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView().getRootView();
        // Needs a window that has been laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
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
        // A dead process does not reconnect: no retries are left, no dispatcher runs.
        com.solnevia.android.app.MiaApplication.getInstance().setCurrentActivity(null);
        // The private field is set through reflection.
        Field retries = WebSocketHelper.class.getDeclaredField("reconnectTimes");
        retries.setAccessible(true);
        retries.set(WebSocketHelper.getInstance(), Integer.MAX_VALUE);
        java.lang.reflect.Method stopDispatch = WebSocketHelper.class.getDeclaredMethod("stopDispatch");
        stopDispatch.setAccessible(true);
        stopDispatch.invoke(WebSocketHelper.getInstance());
        WebSocketHelper.getInstance().cleanUp();
        // Each class's singleton is replaced with a new instance built right away, since these
        // classes make theirs when they load.
        for (String name : new String[]{"model.UserManager", "model.SettingHelper",
                "model.ExploreManager", "model.ConnectionHelper",
                "service.CacheProxyHelper", "service.LocationHelper", "websocket.WebSocketHelper"}) {
            renew(Class.forName("com.solnevia.android." + name), true);
        }
        // These the app makes itself when first asked for, so under the new process's Application.
        for (String name : new String[]{"model.MiaDownloadManager", "model.FavoriteManager"}) {
            renew(Class.forName("com.solnevia.android." + name), false);
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the default bus cleared, EventBus.getDefault builds a new one on its next call, so
        // subscribers left from closed activities no longer receive events.
        bus.set(null, null);
        // Clears the image loader, so it must be initialized again before use.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
    }

    /** Gives the type's static instance a new one where its class makes it at its start, else none. */
    private static void renew(Class<?> type, boolean atStart) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            // Only static fields of the class's own type are renewed, which are the class's
            // singleton instances.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                f.setAccessible(true);
                Object fresh = null;
                // A new instance is built through the no-argument constructor only when atStart is
                // true and the field is set and not final; otherwise the field is left null.
                if (atStart && f.get(null) != null && !Modifier.isFinal(f.getModifiers())) {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    fresh = c.newInstance();
                }
                f.set(null, fresh);
            }
        }
    }

    /**
     * Non-null exactly while the server is down and waiting for startServer.
     */
    private static int[] sDownPorts;

    /** The server goes down: its connections close and its ports refuse. */
    public static void stopServer() {
        // The ports are saved so the server returns on the same addresses, which the system
        // properties still point at.
        sDownPorts = new int[]{SERVER.wsPort(), SERVER.httpPort()};
        SERVER.stop();
    }

    /** A server that went down comes back on its ports with its saved state. */
    @After
    public void startServer() throws Exception {
        if (sDownPorts != null) {
            // Reloads from the same STATE file, so whatever the server saved before going down
            // carries over.
            SERVER = StandInServer.start(sDownPorts[0], sDownPorts[1], STATE);
            sDownPorts = null;
        }
    }

    /** The device's network becomes the ConnectivityManager type (-1: none), and the system says so. */
    public void network(int type) {
        // A negative type means no active network.
        android.net.NetworkInfo info = type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(info);
        if (info != null) {
            // Also stores the info under its type, so lookups by network type find it.
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(type, info);
        }
        // Receivers registered for CONNECTIVITY_ACTION get the broadcast during the run that
        // follows.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        run(50);
    }

    /** The clock reaches the app's next alarm: its intent is sent (a repeating alarm stays set). */
    public org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm() throws Exception {
        // Needs an alarm to be scheduled; with none, peek returns null and the next line throws.
        // Peeking leaves the alarm in place.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm();
        alarm.operation.send();
        run(50);
        return alarm;
    }

    /** Sends one request through the app's RequestApi and waits for its reply; returns the reply text. */
    public String call(java.util.function.Consumer<RequestApi.ResponseListener> request) {
        // Slot 0 receives the success text and slot 1 the failure text; the array lets the
        // listener write values that the wait below can read.
        final String[] reply = new String[2];
        request.accept(new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                reply[1] = errCode + " " + errMsg;
            }
        });
        // Waits up to 10 s; a missing reply or a failure becomes an AssertionError, the failure
        // carrying its code and message.
        if (!until(() -> reply[0] != null || reply[1] != null)) throw new AssertionError("no reply");
        if (reply[1] != null) throw new AssertionError(reply[1]);
        return reply[0];
    }

    /**
     * Another user's phone: logs in with its own connection to the stand-in, sends one command with
     * the given value (JSON) and returns the reply text.
     */
    public static String otherDevice(String phone, String password, String command, String value) throws Exception {
        // Replies arrive on the client's own thread; the queue hands them to this thread, and poll
        // waits for them.
        java.util.concurrent.BlockingQueue<String> replies = new java.util.concurrent.LinkedBlockingQueue<>();
        org.java_websocket.client.WebSocketClient ws =
                new org.java_websocket.client.WebSocketClient(new java.net.URI(SERVER.wsUri())) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                replies.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        try {
            ws.connectBlocking();
            ws.send("{\"c\":\"User.Post.Login\",\"s\":1,\"v\":{\"phone\":\"" + phone + "\",\"pwd\":\""
                    + AndroidMD5.MD5(password).toLowerCase() + "\"}}");
            // The first reply is taken to answer the login and is discarded; poll returns null
            // after 10 s.
            replies.poll(10, java.util.concurrent.TimeUnit.SECONDS);
            // The value is inserted as is, so it must already be valid JSON.
            ws.send("{\"c\":\"" + command + "\",\"s\":2,\"v\":" + value + "}");
            return replies.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            // Closes the connection even when a send or a wait throws.
            ws.closeBlocking();
        }
    }

    /** A finger's tap on the view: down, then up, as the touch screen delivers them. */
    public void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // The centre in the view's own coordinates; both events are dispatched straight to the
        // view, 50 ms apart.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        run(50);
    }

    /** A finger's drag up the list from its last row on screen, at rest before it lifts. */
    public void dragUp(android.widget.AbsListView list) {
        long t = android.os.SystemClock.uptimeMillis();
        View last = list.getChildAt(list.getChildCount() - 1);
        float x = list.getWidth() / 2f;
        float y = last.getTop() + last.getHeight() / 2f;
        // Ten moves, 20 ms apart, step evenly to half the list's height above the start. For
        // example, from y 900 in a 1200-tall list, the moves run 840, 780 … 300.
        float end = y - list.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
                    x, y + (end - y) * i / 10, 0));
        }
        // The lift comes 800 ms after the last move and at the same point, so the finger is at
        // rest when it leaves.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, end, 0));
        run(100);
    }

    /**
     * Whether the view shows the image served at url: compares the centre pixel of what the view
     * draws with that of the image (the stand-in's pictures are plain colours). Needs native graphics.
     */
    public static boolean showsImage(android.widget.ImageView view, String url) {
        android.graphics.drawable.Drawable shown = view.getDrawable();
        if (shown == null) return false;
        // A drawable without an intrinsic size, which reports −1, is drawn at the view's size
        // instead.
        int w = shown.getIntrinsicWidth() > 0 ? shown.getIntrinsicWidth() : view.getWidth();
        int h = shown.getIntrinsicHeight() > 0 ? shown.getIntrinsicHeight() : view.getHeight();
        Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        shown.draw(new Canvas(drawn));
        Bitmap served;
        // Fetches the image again from the url and decodes it on this thread.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            served = android.graphics.BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        int a = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        int b = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
        // Each colour channel must differ by less than 8; alpha is not compared.
        return Math.abs(android.graphics.Color.red(a) - android.graphics.Color.red(b)) < 8
                && Math.abs(android.graphics.Color.green(a) - android.graphics.Color.green(b)) < 8
                && Math.abs(android.graphics.Color.blue(a) - android.graphics.Color.blue(b)) < 8;
    }

    /** The address the stand-in serves the user's avatar at. */
    public static String avatar(int uid) {
        return SERVER.httpBase() + "/media/avatar/" + uid;
    }

    /** What the device's media player does with a network source: reads the stream to its end. */
    public static void readStream(android.media.MediaPlayer player) throws Exception {
        // The string given to setDataSource is read from DataSource's private field through
        // reflection.
        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        try (java.io.InputStream in = new java.net.URL((String) source.get(shadowOf(player).getDataSource())).openStream()) {
            // Reads and discards the stream until it ends.
            in.transferTo(java.io.OutputStream.nullOutputStream());
        }
    }

    /** A new process: the old one killed with its player service, then both created anew. */
    public void restart() throws Exception {
        // The service is destroyed before kill; then onCreate runs again on the same Application
        // object, and a new service is bound.
        playerService.onDestroy();
        kill();
        com.solnevia.android.app.MiaApplication.getInstance().onCreate();
        bindPlayerService();
    }

    /** The system's part of binding the app's player service. */
    private void bindPlayerService() {
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        // The binder of the newly created service is registered, so the app's bindService call
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), playerService.onBind(new Intent()));
    }
}
