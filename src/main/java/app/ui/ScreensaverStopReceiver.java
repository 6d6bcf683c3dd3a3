package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * Reloads the kiosk browser's home page when the screensaver stops and the kiosk policy asks for
 * a refresh after it (extra refreshAfterScreensaver).
 */
public class ScreensaverStopReceiver extends BroadcastReceiver {
    public final WebViewActivity activity;

    public ScreensaverStopReceiver(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("refreshAfterScreensaver", false)) {
            WebViewActivity.reloadHome(activity);
        }
    }
}
