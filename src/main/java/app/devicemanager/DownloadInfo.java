package app.devicemanager;

import android.widget.ProgressBar;

/**
 * An enterprise app being downloaded for the user to install, with the progress bar that shows it.
 */
public class DownloadInfo {

    public enum State {DOWNLOADING, COMPLETE, FAILED, CANCELLED}

    public final String name, identifier, version, appId;
    /** -1 names the file by version instead. */
    public final int versionCode;
    public volatile int progress;
    public volatile ProgressBar progressBar;
    public volatile State state;

    /**
     * The fourth and seventh arguments (a flag and a string the callers pass as false and "1") and
     * the second identifier are not used.
     */
    public DownloadInfo(String name, String identifier, String version, boolean unusedFlag, String appId,
                        String identifier2, String unusedValue, int versionCode) {
        this.name = name;
        this.identifier = identifier;
        this.version = version;
        this.appId = appId;
        this.versionCode = versionCode;
    }
}
