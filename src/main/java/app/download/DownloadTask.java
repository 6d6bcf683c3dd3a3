package app.download;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.devicemanager.AppItem;
import app.download.core.DownloadCallback;
import app.download.listener.DownloadListener;
import app.download.model.DownloadFile;
import app.download.model.DownloadProgress;
import app.download.state.DownloadStatus;
import app.util.DeviceInfo;
import com.velvivel.mdm.download_manager.DownloadService;
import app.util.MdmUtil;
import com.velvivel.uem.androidtv.R;

/**
 * One file to fetch over HTTP(S) into a target file. DownloadService runs it and calls back
 * onComplete or the DownloadCallback, and every added listener.
 */
public class DownloadTask {
    public final String downloadId = UUID.randomUUID().toString();
    /** Who asked: 4 kiosk, 5 silent, 7 enterprise, 8 wallpaper, 11 background music, 12 OS package, 13 ringtone. */
    public final int invokedFrom;
    public final DownloadFile file;
    public String url;
    /** Optional MD5, SHA-1 or SHA-256 hex of the file, checked before completing. */
    public String checksum;
    public Runnable onComplete;
    public DownloadCallback onError;
    public volatile DownloadStatus status = DownloadStatus.Waiting;
    public volatile boolean cancelled;
    public final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /** The latest progress the service reported; null before the first report. */
    public volatile DownloadProgress progress;
    private final File target;
    private String groupKey;
    private String title;
    private boolean enterpriseFile;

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

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * An enterprise app (APK or XAPK) from the MDM server, for the silent install: saved in the
     * EnterpriseApp folder as "<identifier>_VN_<versionCode>.apk" (or .xapk); without a versionCode,
     * its version or versionName stands there, as MandatoryAppsPolicy.getApkFilePath names it.
     */
    public DownloadTask(int invokedFrom, String url, boolean isXapk, JSONObject appPayload) {
        this(invokedFrom, url, MdmUtil.getStoragePath("/EnterpriseApp/", ""),
                appFileName(appPayload.optString("identifier"), appPayload.optString("versionCode",
                        appPayload.optString("version", appPayload.optString("versionName"))), isXapk));
        this.enterpriseFile = true;
    }

    /**
     * A kiosk enterprise app, titled with its name; the kiosk item carries its package in url and
     * its version in sortIndex.
     */
    public DownloadTask(int invokedFrom, String url, boolean isXapk, AppItem app) {
        this(invokedFrom, url, MdmUtil.getStoragePath("/EnterpriseApp/", ""),
                appFileName(String.valueOf(app.url), app.sortIndex, isXapk));
        this.enterpriseFile = true;
        this.title = app.label != null ? app.label.toString() : null;
    }

    private static String appFileName(String identifier, Object version, boolean isXapk) {
        return (identifier + "_VN_" + version + (isXapk ? ".xapk" : ".apk")).replace("/", "_");
    }

    /** Downloads of one group (e.g. the parts of one app) share this key. */
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /** A file served by the MDM server, fetched with the agent's credentials. */
    public void setEnterpriseFile(Boolean enterpriseFile) {
        this.enterpriseFile = Boolean.TRUE.equals(enterpriseFile);
    }

    /** The options DownloadService.enqueue takes for this task. */
    public int flags() {
        return enterpriseFile ? DownloadService.FLAG_SERVER_AUTH : 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The title when one is set, else the file's display name. */
    public String getDisplayName() {
        return title != null ? title : file.getDisplayName();
    }

    /** Row icon: an app for app downloads, a file for media (wallpaper, music). */
    public int getIconRes() {
        return invokedFrom == 8 || invokedFrom == 11 ? R.drawable.ic_download_file : R.drawable.ic_download_app;
    }
}
