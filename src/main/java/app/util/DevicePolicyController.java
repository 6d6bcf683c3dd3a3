package app.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import app.logging.LogUtil;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

/**
 * DevicePolicyManager wrapper for the agent's admin component. Owner-only calls are made only
 * while the agent is device owner (or profile owner where the platform allows it).
 */
public class DevicePolicyController {

    private static final String TAG = "DevicePolicyController";

    public final Context context;
    public final DevicePolicyManager dpm;
    public final ComponentName admin;

    public DevicePolicyController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = new ComponentName(this.context, VelvivelDeviceAdminReceiver.class);
    }

    private boolean isDeviceOwner() {
        return MdmUtil.isDeviceOwner(context);
    }

    private boolean isOwner() {
        return AfwUtil.isDeviceOrProfileOwner(context);
    }

    public void setUserRestriction(Context ctx, String restriction, boolean set) {
        if (!isOwner()) {
            return;
        }
        if (set) {
            dpm.addUserRestriction(admin, restriction);
        } else {
            dpm.clearUserRestriction(admin, restriction);
        }
    }

    public void clearUserRestriction(String restriction) {
        setUserRestriction(context, restriction, false);
    }

    public void setApplicationHidden(String packageName, boolean hidden) {
        if (isOwner()) {
            dpm.setApplicationHidden(admin, packageName, hidden);
        }
    }

    public void setUninstallBlocked(String packageName, boolean blocked) {
        if (isOwner()) {
            dpm.setUninstallBlocked(admin, packageName, blocked);
        }
    }

    /** DevicePolicyManager.PERMISSION_GRANT_STATE_*; DEFAULT when the state cannot be read. */
    public int getPermissionState(String packageName, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isOwner()) {
            return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        }
        return dpm.getPermissionGrantState(admin, packageName, permission);
    }

    public boolean setAppPermission(String packageName, String permission, int grantState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isOwner()) {
            return false;
        }
        return dpm.setPermissionGrantState(admin, packageName, permission, grantState);
    }

    /** Settings.Global.STAY_ON_WHILE_PLUGGED_IN value ("0" off, "3" AC and USB). Device owner. */
    public void setStayOnWhilePluggedIn(String value) {
        if (isDeviceOwner()) {
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, value);
        }
    }

    public void setStatusBarDisabled(boolean disabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDeviceOwner()) {
            dpm.setStatusBarDisabled(admin, disabled);
        }
    }

    public void enableLockTaskPackages(String[] packages) {
        if (isDeviceOwner()) {
            dpm.setLockTaskPackages(admin, packages);
        }
    }

    public void setLocationEnabled(boolean enabled) {
        if (!isDeviceOwner()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setLocationEnabled(admin, enabled);
        } else {
            dpm.setSecureSetting(admin, Settings.Secure.LOCATION_MODE, String.valueOf(enabled
                    ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF));
        }
    }

    public void setBackupServiceEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDeviceOwner()) {
            dpm.setBackupServiceEnabled(admin, enabled);
        }
    }

    /** Applied while app installation is disallowed: no installs from any source. */
    public void applyProtectivePolicies() {
        setUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS, true);
        setUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true);
    }

    /** After the work app enrols: as profile owner the agent cannot be uninstalled from the profile. */
    public void enforceInitialWorkCompliance() {
        if (MdmUtil.isProfileOwner(context)) {
            setUninstallBlocked(context.getPackageName(), true);
        }
    }

    /** Records whether the current screen lock meets the password policy (pref passwordCompliant). */
    public void runDeviceCompliance() {
        if (!dpm.isAdminActive(admin)) {
            return;
        }
        boolean compliant = dpm.isActivePasswordSufficient();
        PreferenceStore.getInstance(context).putBoolean("passwordCompliant", compliant);
        LogUtil.logDebug(TAG, "runDeviceCompliance: password sufficient ", compliant);
    }

    /** As device or profile owner, lets the user install APKs from this app (remote view download). */
    public void enableUnknownPermissionForRemote() {
        clearUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
    }
}
