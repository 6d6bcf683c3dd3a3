package app.download.core;

import com.velvivel.mdm.download_manager.helpers.DownloadException;

/**
 * Told when a download fails; success goes to the Runnable given with it to setCallbacks.
 */
public interface DownloadCallback {
    void onError(DownloadException e);
}
