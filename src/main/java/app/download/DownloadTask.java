package app.download;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.download.core.DownloadCallback;
import app.download.listener.DownloadListener2;
import app.download.model.DownloadFile;
import app.download.state.DownloadStatus;
import app.util.DeviceInfo;
import app.util.MdmUtil;

/**
 * One file to fetch over HTTP(S) into a target file. DownloadService runs it and calls back
 * onComplete or the DownloadCallback, and every added listener.
 */
public class DownloadTask {
    public final String downloadId = UUID.randomUUID().toString();
    /** Who asked: 4 kiosk, 5 silent, 7 enterprise, 8 wallpaper, 11 background music. */
    public final int invokedFrom;
    public final DownloadFile file;
    public String url;
    /** Optional MD5, SHA-1 or SHA-256 hex of the file, checked before completing. */
    public String checksum;
    public Runnable onComplete;
    public DownloadCallback onError;
    public volatile DownloadStatus status = DownloadStatus.Waiting;
    public volatile boolean cancelled;
    public final List<DownloadListener2> listeners = new CopyOnWriteArrayList<>();
    private final File target;

    public DownloadTask(int invokedFrom, String url, String dir, String fileName) {
        this.invokedFrom = invokedFrom;
        this.url = url;
        this.target = new File(dir, fileName);
        this.file = new DownloadFile(fileName);
    }

    /** A file served by id, such as the background music, saved in the Screensaver folder. */
    public DownloadTask(int invokedFrom, int fileId, String fileName) {
        this(invokedFrom, DeviceInfo.getDownloadUrl(String.valueOf(fileId)),
                MdmUtil.getStoragePath("/Screensaver/", ""), fileName);
    }

    public void setCallbacks(Runnable onComplete, DownloadCallback onError) {
        this.onComplete = onComplete;
        this.onError = onError;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public File targetFile() {
        return target;
    }

    public String getFilePath() {
        return target.getPath();
    }

    public void addListener(DownloadListener2 listener) {
        listeners.add(listener);
    }
}
