package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the upload service library's status receiver, with the members the app calls.
 * Results of every upload go, on the main thread, to the receivers registered at that moment.
 * register/unregister must be called on the main thread. No upload is ever cancelled here.
 */
public class UploadServiceBroadcastReceiver {

    private static final List<UploadServiceBroadcastReceiver> sRegistered =
            new ArrayList<UploadServiceBroadcastReceiver>();

    public void register(Context context) {
        sRegistered.add(this);
    }

    public void unregister(Context context) {
        sRegistered.remove(this);
    }

    public void onCompleted(String uploadId, int serverResponseCode, byte[] serverResponseBody) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCancelled(String uploadId) {
    }

    /**
     * Reports onError when error is set, else onCompleted with the code and body.
     */
    static void deliver(final String uploadId, final int code, final byte[] body,
                        final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UploadServiceBroadcastReceiver receiver
                        : new ArrayList<UploadServiceBroadcastReceiver>(sRegistered)) {
                    if (error != null) {
                        receiver.onError(uploadId, error);
                    } else {
                        receiver.onCompleted(uploadId, code, body);
                    }
                }
            }
        });
    }
}
