/*
 * Stand-in for the app's server, run on loopback only: the WebSocket API the app's RequestApi and
 * PushApi speak, plus the HTTP site (Site). State lives in one JSON file (Store).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class StandInServer {

    private static final String HOST = "127.0.0.1";

    private final Ws mWs;
    private final HttpServer mHttp;

    private StandInServer(int wsPort, int httpPort, File stateFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Store store = Store.load(stateFile);
        mHttp = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        mHttp.createContext("/", new Site(this, store));
        mWs = new Ws(wsPort, new Commands(this, store));
    }

    /** Starts both servers; a port of 0 picks a free one. */
    public static StandInServer start(int wsPort, int httpPort, File stateFile) throws IOException {
        StandInServer server = new StandInServer(wsPort, httpPort, stateFile);
        server.mHttp.start();
        server.mWs.start();
        try {
            if (!server.mWs.mStarted.await(10, TimeUnit.SECONDS) || server.mWs.mFailure != null) {
                server.mHttp.stop(0);
                throw new IOException("WebSocket server did not start", server.mWs.mFailure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return server;
    }

    public int wsPort() {
        return mWs.getPort();
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    public String wsUri() {
        return "ws://" + HOST + ":" + wsPort() + "/";
    }

    public String httpBase() {
        return "http://" + HOST + ":" + httpPort();
    }

    String songUrl(int mid) {
        return httpBase() + "/media/song/" + mid + ".wav";
    }

    String coverUrl(int mid) {
        return httpBase() + "/media/cover/" + mid + ".png";
    }

    public void stop() {
        try {
            mWs.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mHttp.stop(0);
    }

    /** Sends a push text to every connection of the user. */
    void push(int uid, String text) {
        for (WebSocket conn : mWs.getConnections()) {
            Commands.Session se = conn.getAttachment();
            if (se != null && se.uid == uid && conn.isOpen()) {
                conn.send(text);
            }
        }
    }

    /** Arguments: [wsPort [httpPort [stateFile]]]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? Integer.parseInt(args[1]) : 8766,
                new File(args.length > 2 ? args[2] : "stubs/server/state.json"));
        System.out.println("[standin] WebSocket " + server.wsUri());
        System.out.println("[standin] HTTP " + server.httpBase());
    }

    private static final class Ws extends WebSocketServer {
        final CountDownLatch mStarted = new CountDownLatch(1);
        volatile Exception mFailure;
        private final Commands mCommands;

        Ws(int port, Commands commands) {
            super(new InetSocketAddress(HOST, port));
            mCommands = commands;
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Commands.Session());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.equals("PING")) {
                conn.send("PONG");
                return;
            }
            conn.send(mCommands.handle(conn.getAttachment(), message));
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
            if (conn == null) {
                mFailure = e;
                mStarted.countDown();
            }
        }

        @Override
        public void onStart() {
            mStarted.countDown();
        }
    }
}
