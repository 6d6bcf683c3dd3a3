package app.util;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import org.json.JSONObject;

import app.logging.LogUtil;
import app.policy.ConfigFetcher;

/**
 * Applies the device-wide parts of the restriction policy (camera, Bluetooth, encryption,
 * tethering, rotation) and answers password-compliance questions.
 */
public class ComplianceHolder {

    private static final String TAG = "ComplianceHolder";
    private static ComplianceHolder instance;

    public static synchronized ComplianceHolder getInstance() {
        if (instance == null) {
            instance = new ComplianceHolder();
        }
        return instance;
    }

    /** The current screen lock meets the password policy (true when no admin is active to ask). */
    public boolean isCompliant(Context ctx) {
        DevicePolicyController controller = new DevicePolicyController(ctx);
        return !controller.dpm.isAdminActive(controller.admin) || controller.dpm.isActivePasswordSufficient();
    }

    /** The work (profile) password does not meet the work passcode policy. */
    public boolean isPasswordNonCompliant(Context ctx) {
        return !isCompliant(ctx);
    }

    /** Pref allowRotation: 0 no restriction, 1 auto-rotate, 2 portrait, 3 landscape. */
    public static int getRotationMode(Context ctx) {
        return PreferenceStore.getInstance(ctx).getInt("allowRotation", 0);
    }

    /** Locks the rotation for modes 2 (portrait) and 3 (landscape); needs WRITE_SETTINGS. */
    public static void setRotationMode(Context ctx, int mode) {
        if (mode < 2 || !MdmUtil.canWriteSettings(ctx)) {
            return;
        }
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.USER_ROTATION, mode - 2);
    }

    /** Restriction payload screenTimeout in seconds: -1 none, 0 never. */
    public static int getScreenOffTimeoutValue() {
        JSONObject restriction = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common",
                "com.velvivel.android.restriction");
        return MdmUtil.getJsonInt(restriction, "screenTimeout", -1);
    }

    public void applyScreenRotation(Context ctx) {
        int mode = getRotationMode(ctx);
        if (mode == 1) {
            if (MdmUtil.canWriteSettings(ctx)) {
                Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        } else {
            setRotationMode(ctx, mode);
        }
    }

    public void setCameraAllowed(Context ctx, boolean allowed) {
        DevicePolicyController controller = new DevicePolicyController(ctx);
        if (controller.dpm.isAdminActive(controller.admin)) {
            controller.dpm.setCameraDisabled(controller.admin, !allowed);
        }
    }

    /** false turns Bluetooth off (and, as device owner, disallows it); true turns it on. */
    public void applyBluetoothState(Boolean allowed) {
        if (allowed == null) {
            return;
        }
        Context ctx = com.velvivel.mdm.VelvivelApplication.appContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MdmUtil.isDeviceOwner(ctx)) {
            new DevicePolicyController(ctx).setUserRestriction(ctx, UserManager.DISALLOW_BLUETOOTH, !allowed);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if (allowed && !adapter.isEnabled()) {
            adapter.enable();
        } else if (!allowed && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    public void setEncryptionEnforced(Context ctx, boolean enforced) {
        DevicePolicyController controller = new DevicePolicyController(ctx);
        if (controller.dpm.isAdminActive(controller.admin)) {
            int status = controller.dpm.setStorageEncryption(controller.admin, enforced);
            LogUtil.logDebug(TAG, "setEncryptionEnforced: status ", status,
                    status == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED ? " (unsupported)" : "");
        }
    }

    /**
     * Wi-Fi tethering: 0 off, 1 user's choice, 2 always on. Apps cannot switch the hotspot, so
     * 0 and 2 lock the tethering settings as they are and 1 unlocks them. previousState -1 means
     * unknown; an unchanged state is not applied again.
     */
    public void setHotspotState(Context ctx, int state, int previousState) {
        if (state == previousState) {
            return;
        }
        setUserRestriction(ctx, UserManager.DISALLOW_CONFIG_TETHERING, state != 1);
    }

    public void setUserRestriction(Context ctx, String restriction, boolean set) {
        new DevicePolicyController(ctx).setUserRestriction(ctx, restriction, set);
    }

    /** The work passcode needs no action: no work passcode policy, or the passcode meets it. */
    public boolean isComplianceChecked(Context ctx) {
        return new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common",
                "com.apple.mobiledevice.workpasswordpolicy") == null || !isPasswordNonCompliant(ctx);
    }
}
