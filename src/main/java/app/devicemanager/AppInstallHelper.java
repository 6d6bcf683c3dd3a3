package app.devicemanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.IconCache;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App install state and the kiosk app list built from the kiosk payload.
 */
public class AppInstallHelper {

    private static final String TAG = "AppInstallHelper";

    /**
     * Identifiers of kiosk apps waiting to be installed; a new kiosk policy starts it afresh.
     */
    public static final List<String> installQueue = new CopyOnWriteArrayList<>();

    public final Context context;

    public AppInstallHelper(Context context) {
        this.context = context;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            VelvivelApplication.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launcher items for the given kiosk entries, ordered by kioskAppPosition. Apps (type 1) get
     * their launch component, label and icon from the package manager; those not installed or
     * without a launcher activity are left out.
     */
    public List<AppItem> getAppList(Context context, JSONArray apps, String folderId) {
        List<AppItem> items = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) {
                continue;
            }
            try {
                AppItem item = new AppItem(context, app, folderId);
                if (item.type == 1) {
                    Intent launch = MdmUtil.isTelevision(context)
                            ? pm.getLeanbackLaunchIntentForPackage(item.identifier)
                            : pm.getLaunchIntentForPackage(item.identifier);
                    if (launch == null || launch.getComponent() == null) {
                        // An enterprise app (category 2) that is not installed stays, for the
                        // launcher to download: its package in url, its version in sortIndex.
                        if (item.category == 2 && !isAppInstalled(item.identifier)) {
                            item.label = app.optString("name", item.identifier);
                            item.icon = context.getDrawable(IconCache.getDefaultIconResource(item.type, 0));
                            item.url = item.identifier;
                            item.sortIndex = app.optInt("versionCode");
                            items.add(item);
                        }
                        continue;
                    }
                    ApplicationInfo info = pm.getApplicationInfo(item.identifier, 0);
                    item.componentName = launch.getComponent();
                    item.label = pm.getApplicationLabel(info);
                    item.icon = pm.getApplicationIcon(info);
                }
                items.add(item);
            } catch (Exception e) {
                LogUtil.logError(TAG, "getAppList: ", e);
            }
        }
        Collections.sort(items);
        return items;
    }

    // ---- Installs of downloaded APKs ----

    private static final Map<String, File> appDowngradeSession = new ConcurrentHashMap<>();
    /** Kiosk app id -> download attempts; 3 means given up. */
    public static final Map<String, Integer> kioskAppsMap = new ConcurrentHashMap<>();
    /** Package -> time (ms) of its last LG install, which blocks another one for 10 s. */
    public static final Map<String, Long> lgAppInstallLock = new ConcurrentHashMap<>();
    /** Packages handed to the device-owner installer. */
    public static final List<String> pendingInstalls = new CopyOnWriteArrayList<>();

    /** Downgrades waiting for the installed version to be removed: package -> the older APK. */
    public static Map<String, File> getAppDowngradeSession() {
        return appDowngradeSession;
    }

    public static long versionOf(PackageInfo info) {
        return PackageInfoCompat.getLongVersionCode(info);
    }

    /** The APK's package is installed with the APK's version. */
    public static boolean isSameApkInstalled(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(apkPath, 0);
        try {
            return apk != null && versionOf(pm.getPackageInfo(apk.packageName, 0)) == versionOf(apk);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The APK's package info; null when the file is not a readable APK. */
    public PackageInfo getPackageInfoFromApk(PackageManager pm, String apkPath) {
        return pm.getPackageArchiveInfo(apkPath, 0);
    }

    /** Compares version codes: 0 the same, 1 the installed one is newer, -1 the installing one is. */
    public int compareVersions(String installedVersion, String installingVersion) {
        return Long.signum(Long.compare(Long.parseLong(installedVersion), Long.parseLong(installingVersion)));
    }

    /**
     * True when installing versionCode would downgrade the installed package and the settings
     * policy does not enforce downgrades, so the install must not go ahead.
     */
    public boolean isDowngradeBlocked(String packageName, int versionCode) {
        if (packageName == null || MdmUtil.getEnforceAppDowngrade()) {
            return false;
        }
        try {
            return versionOf(context.getPackageManager().getPackageInfo(packageName, 0)) > versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Against the installed package: 0 the same version, 1 the APK is older, 2 the APK cannot be
     * read, -1 the APK is newer or the package is not installed.
     */
    public int compareVersionCode(String packageName, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo apkInfo = getPackageInfoFromApk(pm, apk.getAbsolutePath());
        if (apkInfo == null) {
            return 2;
        }
        try {
            return compareVersions(String.valueOf(versionOf(pm.getPackageInfo(packageName, 0))), String.valueOf(versionOf(apkInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Installs the APK without the user through a package installer session (device owner). */
    public void deviceOwnerInstall(File apk) {
        try {
            installWithSession(apk);
        } catch (IOException e) {
            LogUtil.logError(TAG, "cleanUpFile: ", e);
        }
    }

    /** Installs the APK as the system app the agent is (it holds INSTALL_PACKAGES). */
    public void systemAppInstall(File apk, String packageName, int actionType) throws IOException {
        installWithSession(apk);
    }

    /** With root: installs the APK (pm install -r). */
    public void rootedAppInstall(File apk, String packageName, int actionType) throws IOException, InterruptedException {
        String command = "pm install -r '" + apk.getAbsolutePath() + "'";
        int exit = Runtime.getRuntime().exec(new String[]{"su", "-c", command}).waitFor();
        LogUtil.logDebug(TAG, "rootedAppInstall: ", command, " exit ", exit);
    }

    /** Adds the kiosk app id to the comma-separated list kept in the pref prefKey. */
    public void markKioskApp(String appId, String prefKey) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        String ids = store.getString(prefKey, "");
        if (!Arrays.asList(ids.split(",")).contains(appId)) {
            store.putString(prefKey, ids.isEmpty() ? appId : ids + "," + appId);
        }
    }

    public void uninstall(String packageName) {
        try {
            MdmUtil.uninstallApplication(context, new JSONObject().put("identifier", packageName));
        } catch (JSONException e) {
            LogUtil.logError(TAG, "uninstall: ", e);
        }
    }

    private void installWithSession(File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                    new Intent("com.velvivel.mdm.INSTALL_RESULT").setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(result.getIntentSender());
        }
    }
}
