/*
 * Runs downloads one at a time on a single-thread executor. A concurrent map keyed by target path
 * rejects duplicates and lets cancelDownload, getDownloadId and the lookup methods find a task.
 * enqueue checks the URL scheme and claims the path. run() then writes a fresh Downloads row,
 * moves the task and row through Downloading, Verifying, then Completed, Failed or Cancelled, and
 * streams the body through download(). The map entry is removed before any callback, so a listener
 * can enqueue the same path again. Cancelling only sets a flag, which download() checks before
 * connecting and after each buffer read.
 */
package com.velvivel.mdm.download_manager;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.DatabaseHelper;
import app.download.DownloadTask;
import app.download.listener.DownloadListener;
import app.download.model.DownloadProgress;
import app.download.state.DownloadStatus;
import app.logging.LogUtil;
import app.util.MdmUtil;

/**
 * Runs DownloadTasks one after another on a background thread: an HTTP(S) GET into
 * "<target>.part", an optional checksum check, then the rename to the target file. Each run is
 * recorded in the Downloads table.
 */
public class DownloadService {
    private static final String TAG = "DownloadService";
    /** The same target file is already queued or downloading. */
    public static final int ERROR_DUPLICATE = 4352;
    /** The URL is unusable; the caller should fetch a new one. */
    public static final int ERROR_URL = 4358;
    /**
     * Code for cancellations and for any non-DownloadException failure; a non-2xx reply uses its
     * HTTP status as the code instead.
     */
    public static final int ERROR_IO = -1;
    /**
     * Code thrown when the digest of the .part file differs from task.checksum.
     */
    public static final int ERROR_CHECKSUM = -2;
    /** enqueue flag: the file is served by the MDM server, so the request carries the agent's credentials. */
    public static final int FLAG_SERVER_AUTH = 1;

    /**
     * Created lazily by getInstance; the static helpers reach the task map through it.
     */
    private static DownloadService instance;

    /**
     * A single thread runs the tasks in enqueue order, each only after the previous one finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Queued and running tasks by target path. */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    public static synchronized DownloadService getInstance() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    public void enqueue(DownloadTask task) throws DownloadException {
        enqueue(task, 0);
    }

    /** Queues the task; flags are FLAG_* options. Throws 4358 for an unusable URL and 4352 for a duplicate. */
    public void enqueue(DownloadTask task, int flags) throws DownloadException {
        try {
            // new URL throws for an unknown protocol or bad syntax; an accepted but non-HTTP
            // protocol such as ftp gets the same exception, so both cases map to ERROR_URL.
            String protocol = new URL(task.url).getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                throw new MalformedURLException(protocol);
            }
        } catch (MalformedURLException e) {
            throw new DownloadException(ERROR_URL, "Unusable download URL: " + task.url);
        }
        // putIfAbsent claims the path atomically; a second task for the same path gets 4352 while
        // the first keeps running.
        if (tasks.putIfAbsent(task.getFilePath(), task) != null) {
            throw new DownloadException(ERROR_DUPLICATE, "Already downloading " + task.getFilePath());
        }
        // Reset so that a task object reused after a cancel does not stop at once.
        task.cancelled = false;
        task.status = DownloadStatus.Waiting;
        executor.execute(() -> run(task, flags));
    }

    /** Stops the queued or running download into that path; no callback is called. */
    public static void cancelDownload(String path) {
        // new File(path).getPath() normalizes the argument, e.g. removes a doubled separator,
        // before the lookup by path.
        DownloadTask task = getInstance().tasks.get(new File(path).getPath());
        if (task != null) {
            // A waiting task fails in download() before it connects; a running one stops after its
            // current read. run then records Cancelled and calls no callback.
            task.cancelled = true;
        }
    }

    private void run(DownloadTask task, int flags) {
        DatabaseHelper db = DatabaseHelper.getInstance(VelvivelApplication.appContext);
        File target = task.targetFile();
        File part = new File(target.getPath() + ".part");
        try {
            // Any earlier row for this target is deleted first, so each target path has one row;
            // it is inserted with the Waiting status.
            db.delete("Downloads", "downloadPath = ?", new String[]{target.getPath()});
            ContentValues values = new ContentValues();
            values.put("id", task.downloadId);
            values.put("url", task.url);
            values.put("downloadPath", target.getPath());
            values.put("fileDetails", task.file.toJSONString());
            values.put("checksum", task.checksum);
            values.put("status", task.status.name());
            values.put("invokedFrom", task.invokedFrom);
            db.insert("Downloads", values);

            setStatus(db, task, DownloadStatus.Downloading);
            download(task, part, flags);
            // A null or empty checksum skips verification and goes straight to the rename.
            if (task.checksum != null && !task.checksum.isEmpty()) {
                setStatus(db, task, DownloadStatus.Verifying);
                // The comparison ignores case and surrounding spaces; the trimmed length picks the
                // algorithm, e.g. 64 characters means SHA-256.
                if (!task.checksum.trim().equalsIgnoreCase(digest(part, task.checksum.trim().length()))) {
                    throw new DownloadException(ERROR_CHECKSUM, "Checksum mismatch for " + target.getPath());
                }
            }
            // && binds tighter than ||: this fails when an existing target cannot be deleted, or
            // when the .part file cannot be renamed onto the target.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Cannot move the download to " + target.getPath());
            }
            task.status = DownloadStatus.Completed;
            values = new ContentValues();
            values.put("status", task.status.name());
            values.put("completedDate", String.valueOf(System.currentTimeMillis()));
            db.update("Downloads", values, "id = ?", new String[]{task.downloadId});
        } catch (Exception e) {
            // The partial file is deleted on every failure, cancellation included.
            part.delete();
            // remove(key, value) drops the entry only while it still maps to this task.
            tasks.remove(task.getFilePath(), task);
            // Other exceptions, such as IOException or errors from the digest, are wrapped with
            // ERROR_IO and their toString as the message.
            DownloadException error = e instanceof DownloadException ? (DownloadException) e
                    : new DownloadException(ERROR_IO, String.valueOf(e));
            task.status = task.cancelled ? DownloadStatus.Cancelled : DownloadStatus.Failed;
            ContentValues values = new ContentValues();
            values.put("status", task.status.name());
            values.put("failureCause", error.getMessage());
            db.update("Downloads", values, "id = ?", new String[]{task.downloadId});
            // A cancelled task gets its row updated but no log entry and no callbacks.
            if (task.cancelled) {
                return;
            }
            LogUtil.logError(TAG, "download failed: " + task.url, error);
            if (task.onError != null) {
                task.onError.onError(error);
            }
            for (DownloadListener listener : task.listeners) {
                listener.onDownloadFailed(error, false);
            }
            return;
        }
        // Removed before the callbacks run, so getDownloadId no longer finds the path while
        // listeners hear of completion.
        tasks.remove(task.getFilePath(), task);
        if (task.onComplete != null) {
            task.onComplete.run();
        }
        for (DownloadListener listener : task.listeners) {
            listener.onDownloadComplete(task.file, true);
        }
    }

    /** The task with that id while it downloads (not while it waits in the queue); null otherwise. */
    public DownloadTask getActiveDownload(String id) {
        // Status is Waiting from enqueue until run sets Downloading, so a queued task is skipped
        // here.
        for (DownloadTask task : tasks.values()) {
            if (task.downloadId.equals(id) && task.status != DownloadStatus.Waiting) {
                return task;
            }
        }
        return null;
    }

    /** The task with that id waits in the queue. */
    public boolean isQueued(String id) {
        for (DownloadTask task : tasks.values()) {
            if (task.downloadId.equals(id) && task.status == DownloadStatus.Waiting) {
                return true;
            }
        }
        return false;
    }

    /** The queued and running downloads asked for by invokedFrom (see DownloadTask). */
    public List<DownloadTask> getDownloads(int invokedFrom) {
        // Matches on the invokedFrom value of each task still in the map; finished tasks are gone
        // from it.
        List<DownloadTask> found = new ArrayList<>();
        for (DownloadTask task : tasks.values()) {
            if (task.invokedFrom == invokedFrom) {
                found.add(task);
            }
        }
        return found;
    }

    /** Id of the queued or running download into that path; null when there is none. */
    public static String getDownloadId(String path) {
        // Uses the same path normalization as cancelDownload.
        DownloadTask task = getInstance().tasks.get(new File(path).getPath());
        return task != null ? task.downloadId : null;
    }

    /**
     * Keeps the task's in-memory status and its Downloads row in step.
     */
    private static void setStatus(DatabaseHelper db, DownloadTask task, DownloadStatus status) {
        task.status = status;
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        db.update("Downloads", values, "id = ?", new String[]{task.downloadId});
    }

    private static void download(DownloadTask task, File part, int flags) throws IOException, DownloadException {
        // Catches a task cancelled while it waited in the queue, before any connection is made.
        if (task.cancelled) {
            throw new DownloadException(ERROR_IO, "Cancelled");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        // Only FLAG_SERVER_AUTH adds the API key and udid headers; flags 0 sends a plain GET.
        if ((flags & FLAG_SERVER_AUTH) != 0) {
            Context context = VelvivelApplication.appContext;
            connection.setRequestProperty("Authorization", "Bearer " + MdmUtil.getApiKey(context));
            connection.setRequestProperty("udid", MdmUtil.getUdid(context));
        }
        // 30-second connect and read timeouts; a timeout throws an IOException, which run records
        // under ERROR_IO.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, e.g. 404 becomes code 404. This includes a 3xx
            // that HttpURLConnection did not follow, such as a redirect from http to https.
            if (code / 100 != 2) {
                throw new DownloadException(code, "HTTP " + code + " for " + task.url);
            }
            // getContentLength returns -1 when the length is unknown or too large for an int, and
            // -1 is then stored as the size and as the progress total.
            long total = connection.getContentLength();
            task.file.setSize(total);
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long start = SystemClock.elapsedRealtime();
                long lastReport = start;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (task.cancelled) {
                        throw new DownloadException(ERROR_IO, "Cancelled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = SystemClock.elapsedRealtime();
                    // Progress at most once a second; speed is the average in bytes per second.
                    if (now - lastReport >= 1000 && !task.listeners.isEmpty()) {
                        lastReport = now;
                        // Reports come at least 1000 ms after start, so the divisor is never 0.
                        // For example, 3,000,000 bytes after 1500 ms gives 2,000,000 bytes per
                        // second.
                        DownloadProgress progress = new DownloadProgress(done, total, done * 1000 / (now - start));
                        task.progress = progress;
                        for (DownloadListener listener : task.listeners) {
                            listener.onProgressChange(progress);
                        }
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            connection.disconnect();
        }
    }

    /** Hex digest of the file; the algorithm follows the checksum length (64 SHA-256, 40 SHA-1, else MD5). */
    private static String digest(File file, int hexLength) throws Exception {
        // For example, 64 gives SHA-256 and 40 gives SHA-1; any other length, including 32, gives
        // MD5.
        MessageDigest md = MessageDigest.getInstance(hexLength == 64 ? "SHA-256" : hexLength == 40 ? "SHA-1" : "MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // Two lowercase hex digits per byte; run compares the result with the checksum without
            // regard to case.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
