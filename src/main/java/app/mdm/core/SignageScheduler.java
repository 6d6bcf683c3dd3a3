/*
 * Launches the screen saver activity in signage mode when stored signage content exists and the
 * device state allows it. A single shared instance holds a Handler and one Runnable.
 * scheduleSignage both posts the Runnable after the signage delay and runs it at once on the
 * calling thread. removeScheduledSignage cancels the pending run and clears the shared instance.
 * Compared with the screensaver path, these checks leave out overlay permission, audio, camera and
 * playback.
 */
package app.mdm.core;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.KioskExitActivity;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.database.DatabaseHelper;
import app.logging.LogUtil;
import app.util.DeviceUtils;
import app.util.MdmUtil;

public class SignageScheduler {

    public static SignageScheduler sInstance = null;
    /**
     * Bound to the looper of the thread that first calls getInstance, which prepares one if
     * needed.
     */
    public Handler handler = new Handler();


    public static synchronized SignageScheduler getInstance() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (SignageScheduler.sInstance == null) {
            SignageScheduler.sInstance = new SignageScheduler();
        }
        return SignageScheduler.sInstance;
    }


    public synchronized void removeScheduledSignage() {
        if (SignageScheduler.sInstance != null) {
            try {
                handler.removeCallbacks(signageRunnable);
                // After this the instance is spent; getInstance creates a new one.
                SignageScheduler.sInstance = null;
                handler = null;
                signageRunnable = null;
            } catch (Exception e) {
                Log.e("SignageScheduler", "removeScheduledSignage: ", e);
            }
        }
    }



    public synchronized void scheduleSignage() {
        if (SignageScheduler.sInstance != null) {
            try {
                // Removing the pending run first keeps at most one delayed run queued.
                handler.removeCallbacks(signageRunnable);
                handler.postDelayed(signageRunnable, MdmUtil.getSignageDelayMillis());
            } catch (Exception e) {
                LogUtil.logError("SignageScheduler", "scheduleSignage: ", e);
            } finally {
                // The finally block also runs the check immediately, even if posting failed, so
                // signage can start now and the delayed run checks again later.
                if (signageRunnable != null) {
                    signageRunnable.run();
                }
            }

        }
    }

    public Runnable signageRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("SignageScheduler", "run: signageRunnable");
            Context context = VelvivelApplication.appContext;
            // Returns early when power saving is on and neither the signage app is installed nor
            // ignoreBatterySaver is set, or when write storage permission is missing.
            if ((!MdmUtil.isDigitalSignageInstalled() && !HexWallpaperManager.getSignageInstance().getGlobalSettings().ignoreBatterySaver && MdmUtil.isPowerSaverModeActive()) || !MdmUtil.hasWriteStoragePermission()) {
                return;
            }
            if (DeviceUtils.getInstance().isScreenOn(context) && !HexWallpaperManager.isSignageActive()) {
                boolean isImageEmpty = true;
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(VelvivelApplication.appContext);
                try {


                    // A failed query leaves the table treated as empty, so nothing launches.
                    int imageCount = (int) DatabaseUtils.queryNumEntries(databaseHelper.getDatabase(), "signage", "existFlag =? ",
                            new String[]{Integer.toString(0)});
                    if (imageCount > 0) {
                        isImageEmpty = false;
                    }
                } catch (Exception ignored) {

                }

                if (!isImageEmpty && !KioskExitActivity.isVisible && !DeviceUtils.isInCall(context)) {
                    Intent intent = new Intent(context, ScreenSaverActivity.class);
                    // Extra value 1 marks this launch, where the screensaver path passes 0.
                    intent.putExtra("type", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    handler.removeCallbacks(signageRunnable);
                    HexWallpaperManager.setSignageActive(true);
                }
            }
        }
    };

}
