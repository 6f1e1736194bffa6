/*
 * Small working replacement for the ThinDownloadManager library: callbacks of one download,
 * delivered on the main thread.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
