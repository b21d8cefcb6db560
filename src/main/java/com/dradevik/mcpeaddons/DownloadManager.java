package com.dradevik.mcpeaddons;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.AppLogger;

/**
 * Downloads files over HTTP on worker threads. Callbacks go only to the listener given to
 * setKeys, and only for the urls among its keys; reset clears both.
 */
public class DownloadManager {

    public interface DownloadListener {
        void onFinished(boolean success, String url, String msg);

        void onProgress(String url, Integer percent);
    }

    /** The most downloads allowed to run at once. */
    public static final int MAX_DOWNLOADS = 3;

    private static DownloadManager instance;

    private final Map<String, Task> active = new HashMap<>();
    private final Set<String> keys = new HashSet<>();
    private DownloadListener listener;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Starts fetching url into path. The file is written beside path as a ".part" file and moved once
     * complete and, for a non-empty md5, verified. Returns false and starts nothing when the url
     * is already downloading or MAX_DOWNLOADS are running. The listener argument is not used:
     * callbacks go to the listener given to setKeys.
     */
    public boolean download(String url, String path, String md5, DownloadListener listener) {
        if (url == null || path == null) {
            return false;
        }
        Task task = new Task(url, new File(path), md5);
        synchronized (this) {
            if (active.containsKey(url) || active.size() >= MAX_DOWNLOADS) {
                return false;
            }
            active.put(url, task);
        }
        Thread thread = new Thread(task, "download");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Stops the download of url, deletes its partial file and reports failure. */
    public void cancel(String url) {
        Task task;
        synchronized (this) {
            task = active.remove(url);
        }
        if (task == null) {
            return;
        }
        // The worker sees the flag at its next read and stops (disconnecting here could block).
        task.cancelled = true;
        task.part.delete();
        notifyFinished(false, url, "Cancelled");
    }

    public synchronized boolean isDownloading(String url) {
        return url != null && active.containsKey(url);
    }

    /** The app's folder of that name (external files when available), created if missing. */
    public String getDownloadDirectory(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The file AddonDetailActivity.startDownload writes: Download/addonId/last url segment. */
    public String getFilePath(Context context, String addonId, String url) {
        String name = url.substring(url.lastIndexOf("/")).replace("/", "");
        File dir = new File(getDownloadDirectory(context, "Download"), String.valueOf(addonId));
        return new File(dir, name).getPath();
    }

    public boolean isDownloaded(Context context, String addonId, String url) {
        return url != null && !isDownloading(url) && new File(getFilePath(context, addonId, url)).isFile();
    }

    public synchronized void setKeys(List urls, DownloadListener listener) {
        keys.clear();
        if (urls != null) {
            for (Object url : urls) {
                keys.add(String.valueOf(url));
            }
        }
        this.listener = listener;
    }

    public synchronized void reset() {
        keys.clear();
        listener = null;
    }

    private synchronized DownloadListener listenerFor(String url) {
        return keys.contains(url) ? listener : null;
    }

    private void notifyFinished(boolean success, String url, String msg) {
        DownloadListener l = listenerFor(url);
        if (l != null) {
            l.onFinished(success, url, msg);
        }
    }

    private void notifyProgress(String url, int percent) {
        DownloadListener l = listenerFor(url);
        if (l != null) {
            l.onProgress(url, percent);
        }
    }

    private class Task implements Runnable {
        final String url;
        final String md5;
        final File target;
        final File part;
        volatile boolean cancelled;

        Task(String url, File target, String md5) {
            this.url = url;
            this.target = target;
            this.md5 = md5;
            // Each task has its own partial file, so a cancelled one cannot touch its successor's.
            this.part = new File(target.getPath() + "." + Long.toHexString(System.nanoTime()) + ".part");
        }

        @Override
        public void run() {
            String error;
            try {
                error = fetch();
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            // Moving the file and leaving the active set happen together, so a cancel either
            // comes first (and has reported) or finds nothing to cancel.
            synchronized (DownloadManager.this) {
                if (active.get(url) != this) {
                    part.delete();
                    return;
                }
                if (error == null) {
                    target.delete();
                    if (!part.renameTo(target)) {
                        error = "Cannot move file";
                    }
                }
                active.remove(url);
            }
            if (error != null) {
                part.delete();
                AppLogger.error(AppLogger.tag(), "Download failed " + url + " : " + error);
            }
            notifyFinished(error == null, url, error == null ? target.getPath() : error);
        }

        /** Writes the body into part; returns an error message or null. */
        private String fetch() throws Exception {
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code >= 400) {
                    return "HTTP " + code;
                }
                long length = conn.getContentLengthLong();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                long done = 0;
                int last = 0;
                notifyProgress(url, 0);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled) {
                            return "Cancelled";
                        }
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        done += n;
                        int percent = length > 0 ? (int) Math.min(100, done * 100 / length) : last;
                        if (percent != last) {
                            last = percent;
                            notifyProgress(url, percent);
                        }
                    }
                }
                if (cancelled) {
                    return "Cancelled";
                }
                if (last != 100) {
                    notifyProgress(url, 100);
                }
                if (md5 != null && md5.length() > 0 && !md5.trim().equalsIgnoreCase(String.format("%032x", new BigInteger(1, digest.digest())))) {
                    return "MD5 mismatch";
                }
                return null;
            } finally {
                conn.disconnect();
            }
        }
    }
}
