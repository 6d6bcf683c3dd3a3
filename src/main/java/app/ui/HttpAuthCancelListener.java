package app.ui;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * Cancel on the kiosk browser's HTTP authentication dialog: the request is cancelled.
 */
public class HttpAuthCancelListener implements DialogInterface.OnClickListener {
    public final HttpAuthHandler handler;

    public HttpAuthCancelListener(WebViewActivity activity, HttpAuthHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
