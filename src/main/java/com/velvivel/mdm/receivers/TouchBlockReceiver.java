/*
 * Keeps at most one full-screen touch-eating view in the static blockingView field, which lasts
 * across broadcasts. The disable action adds the view only when none is shown and the overlay
 * permission is granted. The enable action removes the view and clears the field even if the
 * removal throws, so a later disable can add a new view. Other actions do nothing.
 */
package com.velvivel.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import app.logging.LogUtil;
import app.util.MdmUtil;

/**
 * Blocks touch on the whole screen while the kiosk asks for it: com.velvivel.mdm.disabletouch
 * lays a transparent window over everything that takes every touch, com.velvivel.mdm.enabletouch
 * removes it. The window needs the overlay permission.
 */
public class TouchBlockReceiver extends BroadcastReceiver {

    private static final String TAG = "TouchBlockReceiver";
    /**
     * Static, so the view added by one broadcast can be found and removed by a later one.
     */
    public static View blockingView;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The view and window manager use the application context, so they outlive this
        // broadcast's context.
        Context appContext = context.getApplicationContext();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if ("com.velvivel.mdm.disabletouch".equals(intent.getAction())) {
            // A second disable while blocked is ignored; without overlay permission nothing is
            // added.
            if (blockingView != null || !MdmUtil.hasOverlayPermission(appContext)) {
                return;
            }
            // TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before. FLAG_NOT_FOCUSABLE
            // keeps key input for the windows below, while touches on the view are still consumed.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            View view = new View(appContext);
            // Returning true consumes every touch event, so none reaches the windows beneath.
            view.setOnTouchListener((v, event) -> true);
            try {
                windowManager.addView(view, params);
                // Set only after addView succeeds, so a failed add leaves the field null and a
                // later broadcast tries again.
                blockingView = view;
            } catch (Exception e) {
                LogUtil.logError(TAG, "disable touch: ", e);
            }
        } else if ("com.velvivel.mdm.enabletouch".equals(intent.getAction()) && blockingView != null) {
            try {
                windowManager.removeView(blockingView);
            } catch (Exception e) {
                LogUtil.logError(TAG, "enable touch: ", e);
            }
            // Cleared even when removeView threw, so the next disable adds a new view.
            blockingView = null;
        }
    }
}
