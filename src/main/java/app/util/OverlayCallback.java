package app.util;

/**
 * Result of a runtime-permission (or overlay) request made through RuntimePermissionHelper.
 */
public interface OverlayCallback {

    /** The requested permissions were granted. */
    void onPermissionsGranted();

    /** The request was denied. */
    void onPermissionsDenied();
}
