package app.ui;

import com.velvivel.mdm.ui.WebViewActivity;

import app.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves a file the kiosk browser downloaded into the policy's download folder, then opens it when
 * the policy asks for that, or else stops listening for finished downloads.
 */
public class DownloadMover extends Thread {
    private static final String TAG = "DownloadMover";
    public final WebViewActivity activity;
    public final File target;
    public final File source;
    public final boolean autoOpen;

    public DownloadMover(WebViewActivity activity, File target, File source, boolean autoOpen) {
        this.activity = activity;
        this.target = target;
        this.source = source;
        this.autoOpen = autoOpen;
    }

    @Override
    public void run() {
        File result = source;
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (!source.renameTo(target)) {
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                source.delete();
            }
            result = target;
        } catch (Exception e) {
            LogUtil.logError(TAG, "move failed: ", e);
        }
        if (autoOpen) {
            WebViewActivity.openDownloadedFile(activity, result);
        } else {
            activity.unregisterReceiver(activity.downloadCompleteReceiver);
        }
    }
}
