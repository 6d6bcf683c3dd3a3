package app.mdm.core.ui;

/**
 * One row of the permissions list: title and description string ids and whether it is granted.
 */
public class PermissionItem {
    public final int titleRes;
    public final int descRes;
    public final boolean granted;

    public PermissionItem(int titleRes, int descRes, boolean granted) {
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.granted = granted;
    }
}
