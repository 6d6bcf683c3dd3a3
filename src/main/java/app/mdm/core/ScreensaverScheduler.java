/*
 * Starts the screensaver activity after a delay, once a series of device and settings checks pass.
 * A single shared instance owns a Handler and one Runnable. Each call to scheduleScreensaver
 * restarts the countdown. When the Runnable fires, it checks permissions, power saving, screen
 * state, stored screensaver entries, calls, audio, camera and playback before launching.
 * removeScheduledScreensaver cancels the countdown, unregisters the camera callback and clears the
 * shared instance, after which getInstance builds a fresh one.
 */
package app.mdm.core;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.KioskExitActivity;
import com.velvivel.mdm.ui.ScreenSaverActivity;
import com.velvivel.mdm.ui.VideoPlayerActivity;

import app.database.DatabaseHelper;
import app.util.CameraAvailabilityCallback;
import app.util.DeviceUtils;
import app.util.MdmUtil;

public class ScreensaverScheduler {

    /**
     * Cleared by removeScheduledScreensaver; both scheduling methods check it first and do nothing
     * while it is null.
     */
    public static ScreensaverScheduler sInstance = null;

    /**
     * Binds to the looper of the thread that first calls getInstance, so the delayed runnable runs
     * on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Must be false for the runnable to launch the screensaver; nothing in this class writes it.
     */
    public static boolean cameraInUse;
    /**
     * True from scheduleScreensaver until the runnable next runs, whatever the runnable then
     * decides.
     */
    public static boolean scheduled = false;
    /** Holds the screensaver back while a camera is in use; registered while this instance lives. */
    public CameraAvailabilityCallback cameraCallback = new CameraAvailabilityCallback();


    public static synchronized ScreensaverScheduler getInstance() {
        // A looper must exist here, because constructing the instance creates a Handler, and that
        // fails on a thread without a looper.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (ScreensaverScheduler.sInstance == null) {
            ScreensaverScheduler.sInstance = new ScreensaverScheduler();
            CameraManager cameraManager = (CameraManager) VelvivelApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                // Camera callbacks are delivered on the main looper, whichever thread called
                // getInstance.
                cameraManager.registerAvailabilityCallback(ScreensaverScheduler.sInstance.cameraCallback, new Handler(Looper.getMainLooper()));
            }
        }
        return ScreensaverScheduler.sInstance;
    }

    public synchronized void removeScheduledScreensaver() {
        if (ScreensaverScheduler.sInstance != null) {
            try {
                if (handler != null) {
                    handler.removeCallbacks(screensaverRunnable);
                }
                CameraManager cameraManager = (CameraManager) VelvivelApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    cameraManager.unregisterAvailabilityCallback(cameraCallback);
                }
                // Nulling the handler and the runnable leaves this instance unusable; the next
                // getInstance builds and registers a new one.
                ScreensaverScheduler.sInstance = null;
                handler = null;
                screensaverRunnable = null;
            } catch (Exception e) {
                Log.e("ScreensaverScheduler", "removeScheduledScreensaver: ", e);
            }
        }
    }



    public synchronized void scheduleScreensaver() {
        if (ScreensaverScheduler.sInstance != null) {
            try {
                scheduled = true;
                if (handler != null) {
                    handler.removeCallbacks(screensaverRunnable);
                    // Removing the pending run first means repeated calls restart the delay
                    // instead of queueing several launches.
                    handler.postDelayed(screensaverRunnable, MdmUtil.getScreensaverDelayMillis());
                }

            } catch (Exception e) {
                Log.e("ScreensaverScheduler", "scheduleScreensaver: ", e);
            }
        }
    }

    public Runnable screensaverRunnable = new Runnable() {

        @Override
        public void run() {


            scheduled = false;
            final Context context = VelvivelApplication.appContext;
            if (MdmUtil.hasOverlayPermission(context)) {
                // Passes when the kiosk screensaver is installed, when the settings say to ignore
                // battery saver, or when power saving is off.
                if (((MdmUtil.isKioskScreensaverInstalled() || HexWallpaperManager.getScreensaverInstance().getGlobalSettings().ignoreBatterySaver)) || !MdmUtil.isPowerSaverModeActive()) {
                    if (MdmUtil.hasWriteStoragePermission()) {
                        if (DeviceUtils.getInstance().isScreenOn(context) && !HexWallpaperManager.isScreensaverActive()) {
                            boolean isScreenSaverEmpty = true;
                            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(VelvivelApplication.appContext);
                            try {
                                // Counts rows in the screensaver table with existFlag 0; if the
                                // query fails, the table is treated as empty and nothing launches.
                                int screenSaverCount = (int) DatabaseUtils.queryNumEntries(databaseHelper.getDatabase(), "screensaver", "existFlag =? ",
                                        new String[]{Integer.toString(0)});
                                if (screenSaverCount > 0) {
                                    isScreenSaverEmpty = false;
                                }
                            } catch (Exception e) {
                            }
                            if (!isScreenSaverEmpty && !KioskExitActivity.isVisible && !DeviceUtils.isInCall(context) && !MdmUtil.isAudioActive(context) && !cameraInUse) {
                                // When pauseDuringPlaybacks is set, a playing video blocks the
                                // launch, whether it is detected by MdmUtil or by
                                // VideoPlayerActivity; when the setting is off, playback is
                                // ignored.
                                if (!MdmUtil.isVideoPlaying(context) || (MdmUtil.isVideoPlaying(context) && !HexWallpaperManager.getScreensaverInstance().getGlobalSettings().pauseDuringPlaybacks)) {
                                    if (!VideoPlayerActivity.isPlaying || !HexWallpaperManager.getScreensaverInstance().getGlobalSettings().pauseDuringPlaybacks) {
                                        Intent intent = new Intent(context, ScreenSaverActivity.class);
                                        intent.putExtra("type", 0);
                                        // Needed because the application context is not an
                                        // activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        handler.removeCallbacks(screensaverRunnable);
                                        // While this flag stays set, later runs skip the launch.
                                        HexWallpaperManager.setScreensaverActive(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };



}
