/*
 * Handles the confirming button of the leave-during-download dialog: it marks the activity's
 * companion app download as cancelled, stops the transfer when a target file exists, and closes
 * the activity.
 */
package app.main.core.ui;

import android.content.DialogInterface;

import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.ui.RemoteViewActivity;

import app.devicemanager.DownloadInfo;

/**
 * "Yes" of the leave-during-download question: stops the companion app download and leaves.
 */
public class CancelDownloadListener implements DialogInterface.OnClickListener {
    private final RemoteViewActivity activity;

    public CancelDownloadListener(RemoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appInfo.state = DownloadInfo.State.CANCELLED;
        // remoteAppFile is null until a download target is set, and then there is no transfer to
        // cancel.
        if (activity.remoteAppFile != null) {
            DownloadService.cancelDownload(activity.remoteAppFile.getPath());
        }
        activity.finish();
    }
}
