/*
 * Small working replacement for the ThinDownloadManager library: downloads each request's URL to
 * its destination file on a pool of worker threads (higher priority first) and reports progress,
 * completion and failure on the main thread.
 */
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    /** Error code used when the transfer fails without an HTTP status (I/O error). */
    private static final int ERROR_IO = 1001;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int TIMEOUT_MS = 30000;

    private final int threadPoolSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private ThreadPoolExecutor pool;
    private boolean released;

    public ThinDownloadManager(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    /** Queues the request and returns its id; a released manager refuses it. */
    public synchronized int add(DownloadRequest request) {
        if (released) {
            throw new IllegalStateException("The download manager was released");
        }
        request.id = NEXT_ID.getAndIncrement();
        if (pool == null) {
            pool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0, TimeUnit.MILLISECONDS,
                    new PriorityBlockingQueue<Runnable>());
        }
        Task task = new Task(request);
        tasks.put(request.id, task);
        pool.execute(task);
        return request.id;
    }

    /** Cancels queued and running downloads; cancelled ones report nothing. */
    public synchronized void cancelAll() {
        for (Task task : tasks.values()) {
            task.cancel();
            if (pool != null) {
                pool.remove(task);
            }
        }
        tasks.clear();
    }

    /** Stops the worker threads for good. */
    public synchronized void release() {
        released = true;
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    private static File destinationFile(Uri uri) {
        return new File(uri.getScheme() == null ? uri.toString() : uri.getPath());
    }

    private class Task implements Runnable, Comparable<Task> {
        private final DownloadRequest request;
        private volatile HttpURLConnection connection;

        Task(DownloadRequest request) {
            this.request = request;
        }

        void cancel() {
            request.cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.getPriority().compareTo(request.getPriority());
            return byPriority != 0 ? byPriority : Integer.compare(request.id, other.request.id);
        }

        @Override
        public void run() {
            if (request.cancelled) {
                return;
            }
            File file = destinationFile(request.getDestinationURI());
            try {
                connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    fail(file, status, "HTTP " + status + " " + connection.getResponseMessage());
                    return;
                }
                long total = -1;
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    total = Long.parseLong(length.trim());
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (request.cancelled) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            progress(total, done, progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (request.cancelled) {
                    file.delete();
                    return;
                }
                tasks.remove(request.id);
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.getDownloadListener().onDownloadComplete(request.id);
                    }
                });
            } catch (IOException | RuntimeException e) {
                fail(file, ERROR_IO, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void progress(final long total, final long done, final int progress) {
            post(new Runnable() {
                @Override
                public void run() {
                    request.getDownloadListener().onProgress(request.id, total, done, progress);
                }
            });
        }

        private void fail(File file, final int code, final String message) {
            file.delete();
            tasks.remove(request.id);
            if (request.cancelled) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    request.getDownloadListener().onDownloadFailed(request.id, code, message);
                }
            });
        }

        private void post(final Runnable callback) {
            if (request.getDownloadListener() == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!request.cancelled) {
                        callback.run();
                    }
                }
            });
        }
    }
}
