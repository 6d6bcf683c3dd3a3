/*
 * Mirrors camera availability into ScreensaverScheduler.cameraInUse: true when a camera becomes
 * unavailable, false when one becomes available. The flag is shared across cameras, so the latest
 * event for any camera decides it.
 */
package app.util;

import android.hardware.camera2.CameraManager;

import app.mdm.core.ScreensaverScheduler;

public class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
    public void onCameraAvailable(String cameraId) {
        super.onCameraAvailable(cameraId);
        ScreensaverScheduler.cameraInUse = false;
    }

    public void onCameraUnavailable(String cameraId) {
        super.onCameraUnavailable(cameraId);
        ScreensaverScheduler.cameraInUse = true;
    }
}
