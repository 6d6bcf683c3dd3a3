package app.mdm.core.ui;

/**
 * Implemented by the screen that can request the missing runtime permissions.
 */
public interface PermissionsCallback {
    void requestMissingPermissions();
}
