/*
 * Each attempt opens a new connection and streams the whole file at a fixed length, so one upload
 * makes at most maxRetries + 1 attempts (a single one at 0), with no wait between them. An HTTP
 * error status does not throw, so it reaches onCompleted with its error body.
 */
package net.gotev.uploadservice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the upload service library's binary upload, with the members the app calls.
 * startUpload() sends the file as the request body on a background thread (HttpURLConnection,
 * the method and headers as set), trying again on an I/O error up to maxRetries times, and
 * reports the response code and body, or the last error, to the registered receivers.
 */
public class BinaryUploadRequest {

    private final URL mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private String mMethod = "POST";
    private File mFile;
    private int mMaxRetries;

    /**
     * @throws IllegalArgumentException when the url is not http or https
     */
    public BinaryUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        mUrl = new URL(serverUrl);
        if (!mUrl.getProtocol().equals("http") && !mUrl.getProtocol().equals("https")) {
            throw new IllegalArgumentException("Not an http(s) url: " + serverUrl);
        }
    }

    public BinaryUploadRequest setMethod(String method) {
        mMethod = method;
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public BinaryUploadRequest setFileToUpload(String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        mFile = file;
        return this;
    }

    public BinaryUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    public void startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                for (int attempt = 0; attempt <= mMaxRetries; attempt++) {
                    try {
                        upload(uploadId);
                        return;
                    } catch (IOException e) {
                        error = e;
                    }
                }
                UploadServiceBroadcastReceiver.deliver(uploadId, 0, null, error);
            }
        }).start();
    }

    private void upload(String uploadId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            connection.setRequestMethod(mMethod);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(mFile.length());
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new FileInputStream(mFile)) {
                in.transferTo(out);
            }
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] bytes = new byte[0];
            if (body != null) {
                try (InputStream in = body) {
                    bytes = in.readAllBytes();
                }
            }
            UploadServiceBroadcastReceiver.deliver(uploadId, code, bytes, null);
        } finally {
            connection.disconnect();
        }
    }
}
