/*
 * An event carrying one URL string in a public field.
 */
package com.solnevia.android.event;

public class DownloadDoneEvent {
    /**
     * Remote URL of the finished download.
     */
    public String url;

    public DownloadDoneEvent(String url) {
        this.url = url;
    }
}
