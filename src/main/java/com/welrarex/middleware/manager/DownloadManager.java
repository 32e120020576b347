/*
 * Downloads files in the background for whoever registered a DownloadCallback. downloadFile queues
 * a job on a two-thread pool. download streams the HTTP body into a temporary file beside the
 * target and renames it over the target. Every callback then hears success or failure along with
 * the path and the caller's suffix. The class is a lazily created singleton; callbacks are only
 * ever added, and each one receives every result, whoever started the download.
 */
package com.welrarex.middleware.manager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP in the background and reports each result to every registered
 * callback, on the download thread. A file is written beside its target and renamed into place
 * only when complete, so a failed download leaves nothing behind.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    private static DownloadManager instance;

    private final CopyOnWriteArrayList<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * At most two downloads run at once and the rest wait in the queue; daemon threads do not keep
     * the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DownloadManager-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadManager() {
    }

    /**
     * Creates the instance if needed. An instance created earlier by getInstance is kept, with its
     * callbacks.
     */
    public static void init(Context context) {
        // The context is not used.
        getInstance();
    }

    /**
     * Never null: the instance is created on first use, even before init.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Adding the same callback twice has no effect.
     */
    public void addDownloadCallback(DownloadCallback callback) {
        if (callback != null) {
            // addIfAbsent compares with equals, so two equal callbacks count as one.
            callbacks.addIfAbsent(callback);
        }
    }

    /**
     * GETs url into path in the background, then calls every callback with the result and the
     * given suffix. Any non-2xx reply or I/O error reports false.
     */
    public void downloadFile(final String url, final String path, final String suffix) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = download(url, path);
                // Runs on the pool thread after the file work is done. The suffix is passed
                // through untouched, so a callback can tell which download finished.
                for (DownloadCallback callback : callbacks) {
                    callback.onDownloadFile(success, path, suffix);
                }
            }
        });
    }

    private boolean download(String url, String path) {
        // Bad arguments fail before any network or file work.
        if (url == null || url.isEmpty() || path == null || path.isEmpty()) {
            return false;
        }
        File target = new File(path);
        File parent = target.getAbsoluteFile().getParentFile();
        File temp = null;
        HttpURLConnection connection = null;
        try {
            // The second isDirectory test covers mkdirs failing because another thread created the
            // directory first.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("cannot create " + parent);
            }
            URLConnection urlConnection = new URL(url).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an http url: " + url);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "download refused: " + url + " status " + status);
                return false;
            }

            // The temp file is made in the target's own directory so renameTo stays on one file
            // system, e.g. target model.osnn gets a temp such as model.osnn.dl123.part. Adding
            // ".dl" keeps the prefix at least three characters long, as createTempFile requires.
            temp = File.createTempFile(target.getName() + ".dl", ".part", parent);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (!temp.renameTo(target)) {
                // Some file systems refuse to rename over an existing file.
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp + " to " + target);
                }
            }
            // Clearing temp stops the finally block from deleting the file that is now the target.
            temp = null;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "download failed: " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // temp is still set only when streaming or renaming failed, so the partial file is
            // removed here.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Both methods must be implemented, though downloadFile only ever calls onDownloadFile.
     */
    public interface DownloadCallback {
        void onDownloadFile(boolean success, String filePath, String suffix);

        void onEstimatedTimeChange(String suffix, long estimatedSeconds);
    }
}
