/*
 * Runnable that, when run, sends the touch-disable broadcast for the stored activity through
 * DisableTouchUtil.disableTouch, subject to that method's checks.
 */
package app.util;

import android.app.Activity;

public class TouchRestoreRunnable implements Runnable {

    public final Activity activity;

    public TouchRestoreRunnable(DisableTouchUtil touchUtil, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DisableTouchUtil.disableTouch(activity);
    }
}
