/*
 * Wraps one Java-WebSocket connection at a time behind a small listener, and the field mClient,
 * guarded by this object's lock, is the only shared state. connect creates a Connection,
 * disconnect marks and closes it, and every callback first asks isLive whether its Connection is
 * still mClient, so events from a connection that has ended or been replaced never reach the
 * listener. The end callbacks clear mClient, and only after that will connect open a new socket.
 */
package com.solnevia.android.websocket;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One server connection at a time over Java-WebSocket. Each connect() opens a fresh socket, since
 * a closed Java-WebSocket client cannot be reused. Every connection ends with exactly one of
 * onDisconnect or onError; callbacks arrive on the socket's own thread.
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    /**
     * Static, so it applies to every instance, and it is read at each connect, not at
     * construction.
     */
    private static TrustManager[] sTrustManagers;

    private final URI mURI;
    private final Listener mListener;
    /**
     * The live connection, kept until it reports its end. Null when there is none.
     */
    private Connection mClient;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    /**
     * extraHeaders is ignored: the app passes null.
     */
    public WebSocketClient(URI uri, Listener listener, List<? extends NameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
    }

    /**
     * Used for wss connections opened after this call; null means the platform's defaults.
     */
    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    /**
     * Does nothing while a connection is opening, open or closing.
     */
    public synchronized void connect() throws GeneralSecurityException {
        if (mClient != null) return;
        Connection connection = new Connection();
        if ("wss".equals(mURI.getScheme()) && sTrustManagers != null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, sTrustManagers, null);
            connection.setSocketFactory(context.getSocketFactory());
        }
        // mClient is set only after the TLS setup, so a GeneralSecurityException leaves no
        // connection behind and a later connect can try again.
        mClient = connection;
        // Java-WebSocket's connect starts the socket on its own thread and returns, so the lock is
        // not held during the handshake.
        connection.connect();
    }

    public synchronized void disconnect() {
        if (mClient != null) {
            // The flag covers a close issued before the socket is open: onOpen then closes it, and
            // the listener gets onDisconnect without ever getting onConnect. mClient stays set
            // until that end arrives, so connect does nothing in the meantime.
            mClient.mDropped = true;
            mClient.close();
        }
    }

    /**
     * A message sent while no connection is open is dropped.
     */
    public synchronized void send(String message) {
        try {
            if (mClient != null) {
                mClient.send(message);
                return;
            }
        } catch (WebsocketNotConnectedException e) {
            // falls through: the connection is still opening or already closing
        }
        Log.w(TAG, "Not connected, dropped: " + message);
    }

    /**
     * Whether the connection is the live one; if end is set it stops being so.
     */
    private synchronized boolean isLive(Connection connection, boolean end) {
        if (connection != mClient) return false;
        // Clearing under the lock lets only the first of onClose and onError through for one
        // connection.
        if (end) mClient = null;
        return true;
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        /** Set by disconnect(): Java-WebSocket ignores close() before the socket connects. */
        volatile boolean mDropped;

        Connection() {
            super(mURI);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (mDropped) {
                close();
            } else if (isLive(this, false)) {
                mListener.onConnect();
            }
        }

        @Override
        public void onMessage(String message) {
            if (isLive(this, false)) mListener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (isLive(this, false)) {
                // Copies only the remaining bytes; get advances the buffer's position.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // remote is not passed on, so the listener cannot tell which side closed.
            if (isLive(this, true)) mListener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            // Java-WebSocket also reports exceptions thrown by the listener here without closing,
            // so the connection is closed to keep the error final.
            if (isLive(this, true)) {
                // mClient is already cleared, so the onClose caused by this close finds the
                // connection not live, and no onDisconnect follows the onError.
                close();
                mListener.onError(ex);
            }
        }
    }
}
