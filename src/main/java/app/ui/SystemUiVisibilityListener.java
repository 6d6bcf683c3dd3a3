package app.ui;

import android.view.View;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * Hides the system bars of the kiosk browser again whenever they come back.
 */
public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final WebViewActivity activity;

    public SystemUiVisibilityListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            WebViewActivity.reapplySystemUi(activity);
        }
    }
}
