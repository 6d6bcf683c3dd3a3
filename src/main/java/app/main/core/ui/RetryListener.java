package app.main.core.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.velvivel.mdm.ui.RemoteViewActivity;

import app.download.listener.DownloadListener;

/**
 * Continue after the network was lost during the companion app download: starts it again from
 * the activity the button belongs to.
 */
public class RetryListener implements View.OnClickListener {

    /** The lost download's listener; the new download gets its own, so it is not kept. */
    public RetryListener(DownloadListener lostDownloadListener) {
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof RemoteViewActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof RemoteViewActivity) {
            ((RemoteViewActivity) context).startDownload(1);
        }
    }
}
