package app.main.core.ui;

import android.content.DialogInterface;

import com.velvivel.mdm.ui.RemoteViewActivity;

/**
 * "No" of the leave-during-download question: the download goes on and the screen stays.
 */
public class ResumeDownloadListener implements DialogInterface.OnClickListener {
    /** The activity stays as it is, so it is not kept. */
    public ResumeDownloadListener(RemoteViewActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
