package app.vendor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.logging.LogUtil;
import app.util.AfwUtil;
import app.util.PreferenceStore;

/**
 * OEM-side handling of the kiosk browser (pref browserPackageName, set by the kiosk policy).
 */
public class BrowsingDataManager {

    private static final String TAG = "BrowsingDataManager";
    private static BrowsingDataManager instance;

    private final Context context;

    private BrowsingDataManager(Context context) {
        this.context = context;
    }

    public static synchronized BrowsingDataManager getInstance() {
        if (instance == null) {
            instance = new BrowsingDataManager(VelvivelApplication.appContext);
        }
        return instance;
    }

    /**
     * Wipes the kiosk browser's data through Knox. Nothing happens when no browser is configured.
     */
    public void clearBrowsingData() {
        String browser = getBrowserPackage();
        if (browser.isEmpty()) {
            return;
        }
        boolean wiped = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().wipeApplicationData(browser);
        LogUtil.logDebug(TAG, "clearBrowsingData: ", browser, wiped);
    }

    /**
     * Clears the managed configuration (application restrictions) of the kiosk browser. Only a
     * device or profile owner can do so.
     */
    public void removeRestrictions() {
        String browser = getBrowserPackage();
        if (browser.isEmpty() || !AfwUtil.isDeviceOrProfileOwner(context)) {
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setApplicationRestrictions(new ComponentName(context, VelvivelDeviceAdminReceiver.class), browser, new Bundle());
        } catch (Exception e) {
            LogUtil.logError(TAG, "removeRestrictions: ", e);
        }
    }

    private String getBrowserPackage() {
        return PreferenceStore.getInstance(context).getString("browserPackageName", "");
    }

    /** Installs the APK silently through Knox; false when Knox refuses or fails. */
    public boolean installKnoxApp(String apkPath) {
        try {
            return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().installApplication(apkPath, false);
        } catch (Exception e) {
            LogUtil.logError(TAG, "installKnoxApp: ", e);
            return false;
        }
    }

    /** Uninstalls the package silently through Knox; false when Knox refuses or fails. */
    public boolean uninstallKnoxApp(String packageName) {
        try {
            return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().uninstallApplication(packageName, false);
        } catch (Exception e) {
            LogUtil.logError(TAG, "uninstallKnoxApp: ", e);
            return false;
        }
    }
}
