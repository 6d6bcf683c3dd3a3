/*
 * Sets one runtime permission's grant state for one package through the owning
 * AppPermissionPolicy's DevicePolicyManager and admin component, packaged as a Runnable. It reads
 * the current state first, writes only when needed, and logs success or failure instead of
 * throwing.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;

import app.logging.LogUtil;
import app.util.PreferenceStore;

public class PermissionGrantTask implements Runnable{
    public final AppPermissionPolicy owner;
    public final String packageName;
    public final String permission;
    public final int grantState;

    public PermissionGrantTask(AppPermissionPolicy owner, String packageName, String permission, int grantState){
        this.owner = owner;
        this.packageName = packageName;
        this.permission = permission;
        this.grantState = grantState;
    }

    @Override
    public void run() {
        try{
            // Reading first avoids a write when the state already matches. Example: with current
            // and requested state both DENIED for ACCESS_FINE_LOCATION, the write still happens if
            // "allowLocationSharing" is false, and that preference defaults to true when unset.
            int status = this.owner.devicePolicyManager.getPermissionGrantState(this.owner.adminComponent, packageName, permission);
            // A location permission is denied again while location sharing is not allowed, even if already denied
            if(status != grantState
                    || ((permission.equals("android.permission.ACCESS_FINE_LOCATION")
                            || permission.equals("android.permission.ACCESS_COARSE_LOCATION"))
                        && !PreferenceStore.getInstance().getBoolean("allowLocationSharing", true)
                        && grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)) {
                this.owner.devicePolicyManager.setPermissionGrantState(this.owner.adminComponent, packageName, permission, grantState);
                LogUtil.logDebug("AppPermissionPolicy", "grant permission success ", packageName, permission, grantState);
            }
        }catch(Exception e){
            LogUtil.logError("AppPermissionPolicy", "grant permission failed ", packageName, permission, e);
        }
    }
}
