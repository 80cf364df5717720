/*
 * Keeps one WebSocket connection to the app server and carries both request/response calls and
 * server pushes over it. Callers queue RequestTasks with request. A dispatcher thread, started on
 * each connect, moves each task into processingTasks and sends its params. dispatchResponse later
 * matches a reply to its task by id and runs the task's handler on a new thread. The connect,
 * disconnect and error callbacks switch the connected flag, the dispatcher, an AlarmManager
 * heartbeat that sends PING, and a short series of timed reconnects that ends in an offline
 * screen; NetworkEvent posts also drive connect and disconnect.
 */
package com.solnevia.android.websocket;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.configs.AppConfigs;
import com.solnevia.android.event.NetworkEvent;
import com.solnevia.android.event.ServerConnectEvent;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.serverapi.PushApi;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.settings.OfflineActivity;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WebSocketHelper {
    private static final String TAG = "WebSocketHelper";
    /**
     * Created eagerly; cleanUp sets it to null, and getInstance then builds a fresh helper on its
     * next call.
     */
    public static WebSocketHelper instance = new WebSocketHelper();
    /**
     * Heartbeat period in milliseconds, used as both the first delay and the repeat interval of
     * the alarm.
     */
    private static final int PING_PONG_INTERVAL = 30 * 1000;
    /**
     * Compared in milliseconds by isTimeout; a reply older than this is logged and its handler is
     * not called.
     */
    private static final long REQUEST_TIMEOUT = 30 * 1000;//30s
    private PendingIntent pendingIntent;
    private WebSocketClient client = null;
    /**
     * Requests waiting to be sent; the queue is unbounded, so put in request never waits for
     * space.
     */
    private LinkedBlockingQueue<RequestTask> tasks = new LinkedBlockingQueue<RequestTask>();
    /**
     * Tasks already sent, keyed by id, until dispatchResponse removes the one its reply names.
     */
    private ConcurrentHashMap<Long, RequestTask> processingTasks = new ConcurrentHashMap<Long, RequestTask>();
    private Thread dispatcherThread = null;
    /**
     * Loop condition of the dispatcher thread; cleared by stopDispatch on disconnect or error.
     */
    private boolean dispatch = true;
    /**
     * Set only by the listener callbacks, so it reflects the last onConnect, onDisconnect or
     * onError, not an attempt still in progress.
     */
    private boolean connected = false;
    /**
     * Receives every message whose command PushApi.isPushApi accepts, whether or not any task is
     * pending.
     */
    private ResponseHandler pushHandler = new PushApi();
    /**
     * The alarm intent and the receiver's filter both use this action, so the two stay matched.
     */
    private final String ACTION_SENDING_HEARTBEAT = "com.solnevia.music.pingpong";

    /**
     * Counts timed reconnects since the last successful connect and also sets each attempt's
     * delay; onConnect resets it to 0.
     */
    private int reconnectTimes = 0;
    private static final int MAX_RECONNECT_TIMES = 3;
    /**
     * Non-null only while a reconnect is pending, so a failure inside that window schedules
     * nothing more.
     */
    private Timer reconnectTimer;

    /**
     * One queued request: its id must equal the s field of the server's reply for the handler to
     * run, and tag lets cancelTask find it.
     */
    public static class RequestTask {
        public long id = 0;
        public String params = null;//发送到服务器的参数
        public ResponseHandler handler = null;//回调接口，处理服务端传回来的参数
        /**
         * Set by cancelTask; the dispatcher skips a cancelled task when it takes it, but a task
         * already sent is not affected.
         */
        private boolean cancel = false;
        public String tag = null;

        public RequestTask(long id, String params, ResponseHandler handler) {
            super();
            this.id = id;
            this.params = params;
            this.handler = handler;
        }
    }

    public static interface ResponseHandler {

        /**
         * 请求的回调接口，如果请求未超时，在新线程中调用
         *
         * @param responseInfo json格式的返回数据
         */
        public void handler(String responseInfo);
    }

    public static WebSocketHelper getInstance() {
        if (instance == null) {
            instance = new WebSocketHelper();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Replaces any earlier dispatcher with a new thread that drains tasks while connected;
     * onConnect calls it after connected is true.
     */
    private void startDispatch() {
        if (dispatcherThread != null) {
            dispatcherThread.interrupt();
            dispatcherThread = null;
        }

        // Set here, not in the thread: a disconnect that stops dispatch before the thread runs
        // must not be undone by it.
        dispatch = true;
        dispatcherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (dispatch) {
                    try {
                        // While the link is down, asks for a connection and loops again without
                        // taking a task, so queued requests wait for the next onConnect.
                        if (!isConnected()) {
                            reconnect();
                            continue;
                        }
                        // take() blocks until a task arrives. Interrupting it from stopDispatch or
                        // from a newer startDispatch ends this loop, whatever dispatch is by then.
                        RequestTask task = tasks.take();
                        // The task is put into processingTasks before it is sent, so even a fast
                        // reply finds it.
                        if (task != null && !task.cancel) {
                            processingTasks.put(task.id, task);
                            send(task.params);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends this thread; the next onConnect starts a new one.
                        Log.e(TAG, "InterruptedException in dispatcherThread", e);
                        break;
                    }
                }
            }
        });
        dispatcherThread.start();
    }

    /**
     * Clears the flag first, so a dispatcher between iterations also stops, then interrupts one
     * that is blocked in take.
     */
    private void stopDispatch() {
        Log.d(TAG, "Stop Dispatch");
        dispatch = false;
        if (dispatcherThread != null && dispatcherThread.isAlive()) {
            dispatcherThread.interrupt();
            dispatcherThread = null;
        }
    }

    /**
     * Runs on each heartbeat broadcast: it sends PING, whose PONG reply dispatchResponse drops, or
     * asks for a reconnect if the link is down.
     */
    private void startPingPong() {
        if (!isConnected()) {
            reconnect();
        } else {
            client.send("PING");
        }
    }

    private WebSocketHelper() {
    }

    /**
     * 异步请求，传入一个RequestTask
     * 发现没有连接服务器后自动连接
     * 请求最长等待30s，超时后不再回调handler
     *
     * @param task
     */
    public void request(RequestTask task) {
        // Queues the task even while disconnected; it is sent only after onConnect has started the
        // dispatcher.
        try {
            if (!isConnected())
                reconnect();
            tasks.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化，连接服务器
     * 在Application中调用
     */
    public void init() {
        // Does nothing while connected; otherwise it builds a new client for the configured host.
        if (!isConnected()) {
            // The check keeps repeated init calls from registering this helper with EventBus
            // again.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            this.client = new WebSocketClient(URI.create(AppConfigs.getMiaServerHost()), serverApiListener, null);
            // Trust managers are set before connect is called; the value is null if loading them
            // failed.
            WebSocketClient.setTrustManagers(getTrustManagers());
            connect();
        }
    }

    private TrustManager[] getTrustManagers() {
        // 使用系统默认的证书校验
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error on loading trust managers", e);
            return null;
        }
    }

    /**
     * 程序退出前清理连接和事件
     */
    public void cleanUp() {
        // Disconnects before the queues are cleared; instance is cleared last, so getInstance
        // builds a new helper.
        disconnect();
        tasks.clear();
        processingTasks.clear();
        client = null;
        EventBus.getDefault().unregister(this);
        instance = null;
    }

    private void connect() {
        try {
            // Exceptions thrown while starting the connection are only logged; state changes
            // arrive through serverApiListener.
            client.connect();
        } catch (Exception e) {
            Log.e(TAG, "Exception on connect", e);
        }
    }

    private void disconnect() {
        client.disconnect();
    }

    private void send(String msg) {
        if (!isConnected()) {
            reconnect();
        }
        client.send(msg);
    }

    private WebSocketClient.Listener serverApiListener = new WebSocketClient.Listener() {
        @Override
        public void onConnect() {
            Log.i(TAG, "WebSocket is connected");
            // Set before startDispatch, because otherwise the new dispatcher would see a
            // disconnected state and call reconnect.
            connected = true;
            EventBus.getDefault().post(new ServerConnectEvent(ServerConnectEvent.STATE.Open));
            startDispatch();
            registerPingPongBroadcast();
            scheduleHeartbeat(PING_PONG_INTERVAL);
            // A successful connect restores the full budget of timed reconnects.
            reconnectTimes = 0;
            UserManager userManager = UserManager.getInstance();
            // Each new connection sets up the session again: a stored user id and token resume it,
            // otherwise a guest registration is requested, and neither call passes a handler.
            if (userManager.canAutoLogin()) {
                int uid = userManager.getUserId();
                String token = userManager.getToken();
                RequestApi.keepSession(uid, token, null);
            } else {
                RequestApi.registerAsGuest(null);
            }
        }

        @Override
        public void onMessage(String message) {
            dispatchResponse(message);
        }

        // Binary frames are ignored.
        @Override
        public void onMessage(byte[] data) {
        }

        @Override
        public void onDisconnect(int code, String reason) {
            Log.i(TAG, "WebSocket is disconnected, reason=" + reason + ", code=" + code);
            connected = false;
            EventBus.getDefault().post(new ServerConnectEvent(ServerConnectEvent.STATE.Close));
            stopDispatch();
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second close in a row.
            try {
                MiaApplication.getInstance().unregisterReceiver(imReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error on unregisterReceiver", e);
            }
            cancelHeartbeatTimer();
            // Starts or continues the bounded retry sequence in addReconnectTimer.
            addReconnectTimer();
        }

        @Override
        public void onError(Exception error) {
            error.printStackTrace();
            Log.e(TAG, "WebSocket is errored: " + error.getMessage());
            // Same teardown as onDisconnect, so either callback alone leaves the helper stopped
            // and a reconnect scheduled.
            connected = false;
            EventBus.getDefault().post(new ServerConnectEvent(ServerConnectEvent.STATE.Close));
            stopDispatch();
            cancelHeartbeatTimer();
            try {
                MiaApplication.getInstance().unregisterReceiver(imReceiver);
            } catch (Exception e) {
                Log.e(TAG, "OnError: " + e);
            }
            addReconnectTimer();
        }
    };

    /**
     * Routes one text frame. PONG replies to the heartbeat are dropped, and any other frame is
     * parsed as JSON. It then goes to the push handler or to its waiting task according to its
     * command; a command matching neither is ignored.
     */
    private void dispatchResponse(String message) {
        if (message == null) return;
        if (message.equals("PONG")) {
            Log.d(TAG, "Receive a Pong");
            return;
        }
        Gson gson = new Gson();
        final ResultBeans.ProtocolBase response = gson.fromJson(message, ResultBeans.ProtocolBase.class);
        if (PushApi.isPushApi(response.C)) {
            pushHandler.handler(message);
        } else if (RequestApi.isRequestApi(response.C)) {
            // The s field carries the request id; the task is removed here, so a duplicate reply
            // finds no task.
            final long id = Long.valueOf(response.s);
            final RequestTask task = processingTasks.remove(id);
            // The timeout check uses the id itself, so a late reply is logged and dropped.
            if (isTimeout(id)) {
                Log.e(TAG, "Response is Timeout: " + message);
            } else if (task != null && task.handler != null) {
                Log.d(TAG, "Get a Response: " + message);
                // Each handler runs on its own new thread, as ResponseHandler states, rather than
                // on the client's callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.handler.handler(message);
                    }
                }).start();

            }
        }
    }

    /**
     * Treats the argument as a System.nanoTime reading and divides the nanosecond difference by
     * 1,000,000 to get milliseconds; for example, 31,000,000,000 ns elapsed gives 31,000 > 30,000,
     * so the reply has timed out.
     */
    private boolean isTimeout(long timestamp) {
        long current = System.nanoTime();
        return ((current - timestamp) / 1000000) > REQUEST_TIMEOUT;
    }

    /**
     * 取消队列中tag为此值的Task
     *
     * @param tag
     */
    public void cancelTask(String tag) {
        // A null or empty tag cancels nothing. The queue's iterator is weakly consistent, so
        // walking it while the dispatcher takes tasks does not throw.
        if (tag == null || tag.equals("")) return;
        for (RequestTask task : tasks) {
            if (tag.equals(task.tag)) {
                task.cancel = true;
            }
        }
    }

    /**
     * EventBus calls this after init registers the helper: Wifi or Mobile starts a connection
     * attempt, and Disconnected closes the client.
     */
    public void onEvent(NetworkEvent event) {
        switch (event.getState()) {
            case Wifi:
            case Mobile:
                Log.i(TAG, "Network is connected");
                connect();
                break;
            case Disconnected:
                Log.i(TAG, "Network is disconnected");
                disconnect();
            default:
                break;
        }
    }

    /**
     * Cancels any earlier alarm, then sets an inexact repeating RTC alarm whose first run is the
     * given delay from now. RTC alarms do not wake a sleeping device, so beats can wait until it
     * wakes.
     */
    private void scheduleHeartbeat(int milliseconds) {
        if (pendingIntent != null) {
            cancelHeartbeatTimer();
            pendingIntent = null;
        }
        Intent intent = new Intent(ACTION_SENDING_HEARTBEAT);
        // With the same action, request code 0 and flags 0, getBroadcast matches the earlier
        // PendingIntent, so cancelHeartbeatTimer cancels this alarm.
        pendingIntent = PendingIntent.getBroadcast(MiaApplication.getInstance(), 0, intent, 0);
        if (pendingIntent != null) {
            AlarmManager am = (AlarmManager) MiaApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + milliseconds, milliseconds, pendingIntent);
        }
    }

    /**
     * Cancels the alarm but keeps pendingIntent, so scheduleHeartbeat still sees it and cancels
     * again before replacing it.
     */
    private void cancelHeartbeatTimer() {
        if (pendingIntent != null) {
            AlarmManager am = (AlarmManager) MiaApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

    /**
     * Registered on each connect and unregistered on close, so heartbeats reach startPingPong only
     * while the receiver is registered; the alarm itself is cancelled separately.
     */
    private BroadcastReceiver imReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SENDING_HEARTBEAT)) {
                startPingPong();
            }
        }
    };

    private void registerPingPongBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SENDING_HEARTBEAT);
        MiaApplication.getInstance().registerReceiver(imReceiver, intentFilter);
    }

    /**
     * Starts a connect attempt only when the flag says disconnected.
     */
    public void reconnect() {
        if (!isConnected()) {
            connect();
        }
    }

    /**
     * Schedules a retry after reconnectTimes × 2000 ms, which gives 0 ms, then 2000 ms, then 4000
     * ms. Once three retries have been scheduled with no onConnect between them, a further call
     * shows OfflineActivity in place of the current activity. It does nothing if no activity is
     * current or the offline screen is already showing.
     */
    private void addReconnectTimer() {
        //最多尝试重连3次
        if (reconnectTimes < MAX_RECONNECT_TIMES) {
            if (reconnectTimer == null) {
                reconnectTimer = new Timer();
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cleared before the attempt, whose failure can arrive at once and must
                        // be able to schedule the next one. Cancelled so its thread ends.
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                        reconnect();
                    }
                }, reconnectTimes * 2000);
                reconnectTimes++;
            }
        } else {
            Activity activity = MiaApplication.getInstance().getCurrentActivity();
            if (activity == null) return;
            if (activity.getClass() != OfflineActivity.class) {
                // The current activity is finished, so the offline screen replaces it rather than
                // stacking on top.
                activity.startActivity(new Intent(activity, OfflineActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                activity.finish();
            }
        }
    }
}
