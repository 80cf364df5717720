/*
 * One daemon thread accepts connections and hands each to a daemon worker, so several downloads,
 * even of the same url, can run at once; each writes its own temp file, and only trim() is
 * synchronized. A cached file is sent with a content type guessed from the url, and its
 * modification time is reset first, because that time is the recency that trim() sorts by.
 */
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Replacement for the videocache library's caching proxy, with the members the app calls.
 * A server on 127.0.0.1 answers http://127.0.0.1:PORT/<url-encoded url>: from the cache file
 * (named by the MD5 of the url) when it is complete, else by fetching the url and streaming it to
 * the client while writing the file (the directory is made again if it was cleared); the
 * directory is then trimmed to maxCacheSize, least recently used first. Every reply is the whole
 * body (no ranges).
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final String PARTIAL = ".download";

    private final File mCacheDir;
    private final long mMaxCacheSize;
    private final ServerSocket mServerSocket;

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) throws IOException {
        mCacheDir = cacheDir;
        mMaxCacheSize = maxCacheSize;
        mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, TAG);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * This stub always gives a proxy address. The library instead returns a file URI when the url
     * is already fully cached, and the url itself when the proxy is not alive.
     */
    public String getProxyUrl(String url) {
        return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/"
                + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    private void acceptClients() {
        try {
            while (true) {
                final Socket client = mServerSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG);
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            Log.e(TAG, "Proxy stopped", e);
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String header = requestLine;
            while (header != null && !header.isEmpty()) {
                header = in.readLine();
            }
            if (requestLine == null) {
                return;
            }
            String path = requestLine.split(" ")[1];
            String url = URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            File file = new File(mCacheDir, md5(url));
            if (file.isFile()) {
                file.setLastModified(System.currentTimeMillis());
                writeHead(out, "200 OK", URLConnection.guessContentTypeFromName(url), file.length());
                try (InputStream cached = new FileInputStream(file)) {
                    cached.transferTo(out);
                }
            } else {
                fetch(url, file, out);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Request failed", e);
        }
    }

    /**
     * The download goes on to the end even if the client goes away, so the file gets complete.
     */
    private void fetch(String url, File file, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                writeHead(out, code + " " + connection.getResponseMessage(), null, 0);
                return;
            }
            writeHead(out, "200 OK", connection.getContentType(), connection.getContentLengthLong());
            mCacheDir.mkdirs();
            File partial = File.createTempFile(file.getName(), PARTIAL, mCacheDir);
            boolean clientGone = false;
            try (InputStream remote = connection.getInputStream();
                 OutputStream cache = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = remote.read(buffer)) != -1) {
                    cache.write(buffer, 0, n);
                    if (!clientGone) {
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            clientGone = true;
                        }
                    }
                }
            } catch (IOException e) {
                partial.delete();
                throw e;
            }
            if (!partial.renameTo(file)) {
                partial.delete();
            }
            trim();
        } finally {
            connection.disconnect();
        }
    }

    private static void writeHead(OutputStream out, String status, String contentType,
                                  long length) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private synchronized void trim() {
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= mMaxCacheSize) {
                break;
            }
            if (!f.getName().endsWith(PARTIAL)) {
                total -= f.length();
                f.delete();
            }
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {

        private File mCacheDir;
        private long mMaxCacheSize;

        /**
         * The app sets both the cache directory and the size; there are no defaults.
         */
        public Builder(Context context) {
        }

        public Builder maxCacheSize(long maxCacheSize) {
            mMaxCacheSize = maxCacheSize;
            return this;
        }

        public Builder cacheDirectory(File cacheDir) {
            mCacheDir = cacheDir;
            return this;
        }

        public HttpProxyCacheServer build() {
            try {
                return new HttpProxyCacheServer(mCacheDir, mMaxCacheSize);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open the proxy socket", e);
            }
        }
    }
}
