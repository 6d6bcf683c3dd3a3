/*
 * Blocks and restores touch around kiosk activity changes by sending package-scoped broadcasts
 * that another component acts on. disableTouch sends the disable broadcast at once, and
 * enableTouchDelayed sends the enable broadcast 300 ms later. finishActivity disables touch first
 * and finishes the activity after the same delay. Broadcasts go out only when kiosk mode is on,
 * the app is in the foreground and touch disabling is needed. The handler and pending runnable
 * live in static fields, so a later enableTouchDelayed call replaces the references held by an
 * earlier one.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class DisableTouchUtil {

    public static DisableTouchUtil instance;

    public int count = 0;

    public long startTime = 0;

    public long endTime = 0;

    public static Runnable enableTouchRunnable;

    public static Handler handler;

    public static Context context;

    /**
     * Lazily creates the shared instance. Every call also replaces the static context, even when
     * the instance already exists.
     */
    public static DisableTouchUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DisableTouchUtil();
        }
        DisableTouchUtil.context = context;
        return instance;
    }

    public static void disableTouch(Activity activity) {
        if (DeviceUtils.isKioskEnabled(activity) && DeviceSettings.isAppInForeground(activity) && DeviceSettings.isTouchDisableNeeded(activity)) {
            activity.sendBroadcast(new Intent("com.velvivel.mdm.disabletouch").setPackage(activity.getPackageName()));
        }
    }

    public static void enableTouchDelayed(final Activity activity) {
        if (DeviceUtils.isKioskEnabled(activity) && DeviceSettings.isAppInForeground(activity) && DeviceSettings.isTouchDisableNeeded(activity)) {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one, such as the main thread.
            handler = new Handler();
            try {
                enableTouchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.velvivel.mdm.enabletouch").setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);
                        // After sending, the runnable removes itself and drops the static handler
                        // reference.
                        handler.removeCallbacks(enableTouchRunnable);
                        handler = null;
                    }
                };
                handler.postDelayed(enableTouchRunnable, 300);
            } catch (Exception e) {
                Log.e("DTUtil", "sendDeactBroadcast: ", e);
            }
        }
    }

    /**
     * When touch disable is needed, touch disable is initiated first and finish() is posted
     * with a delay, so that finish is called only after touch disable has taken effect.
     */

    public static void finishActivity(final Activity activity) {
        if (DeviceSettings.isTouchDisableNeeded(activity)) {
            disableTouch(activity);
            // The 300 ms delay applies whenever touch disable is needed, even if disableTouch sent
            // nothing because kiosk mode is off or the app is in the background.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    activity.finish();
                }
            }, 300);
        } else {
            activity.finish();
        }
    }

}
