package app.mdm.core.ui;

import com.velvivel.mdm.ui.MainActivity;

import app.util.OverlayCallback;

/** After the nearby-devices request the main screen checks again: it applies Bluetooth or asks again. */
public class NearbyDevicesPermissionCallback implements OverlayCallback {

    private final MainActivity activity;

    public NearbyDevicesPermissionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsGranted() {
        activity.checkNearbyDevicesPermission();
    }

    @Override
    public void onPermissionsDenied() {
        activity.checkNearbyDevicesPermission();
    }
}
