/*
 * Small working replacement for the ThinDownloadManager library: one URL to fetch into a
 * destination file, with its priority and listener.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    private final Uri uri;
    private Uri destinationUri;
    private Priority priority = Priority.NORMAL;
    private DownloadStatusListener listener;
    int id;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationUri;
    }

    Priority getPriority() {
        return priority;
    }

    DownloadStatusListener getDownloadListener() {
        return listener;
    }
}
