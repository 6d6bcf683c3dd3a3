package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.SeekBar;

import org.json.JSONObject;

import app.main.core.util.RingtonePlayer;
import app.policy.ConfigFetcher;
import app.policy.RestrictionPolicy;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.uem.androidtv.R;

/**
 * Device and kiosk helpers: admin and kiosk state, the kiosk launcher, volume and screen state.
 */
public class DeviceUtils {

    private static DeviceUtils instance;

    public static synchronized DeviceUtils getInstance() {
        if (instance == null) {
            instance = new DeviceUtils();
        }
        return instance;
    }

    private static PreferenceStore prefs(Context ctx) {
        return PreferenceStore.getInstance(ctx);
    }

    // ---- Admin and kiosk state ----

    public boolean isAdminActive(Context ctx) {
        return MdmUtil.isMdmPackageActive(ctx);
    }

    /** Re-applies the stored restriction policy, e.g. once a vendor's admin service is available. */
    public void applyAdminPolicies(Context ctx) {
        JSONObject restriction = new ConfigFetcher().fetchPolicy("com.velvivel.mdm.android.common",
                "com.velvivel.android.restriction");
        if (restriction != null) {
            new RestrictionPolicy(restriction).install(null);
        }
    }

    /** Enrolled with the agent's admin active. */
    public boolean isManaged(Context ctx) {
        return MdmUtil.isEnrolled(ctx) && isAdminActive(ctx);
    }

    public boolean isScreenOn(Context ctx) {
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /** A kiosk policy is in force and the device is locked to it (lock task or kiosk HOME). */
    public boolean isKioskActive(Context ctx) {
        return isLauncherEnabled(ctx) && (isLockTaskActive(ctx) || isKioskHome(ctx));
    }

    /** The kiosk LauncherActivity is wanted: a kiosk policy is in force. */
    public boolean isLauncherEnabled(Context ctx) {
        return isKioskEnabled(ctx);
    }

    /** Enables the kiosk launcher and brings it to the front. */
    public void launchKiosk(Activity activity) {
        prepareHomeSettings();
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    private static boolean isKioskHome(Context ctx) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = ctx.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && LauncherActivity.class.getName().equals(info.activityInfo.name);
    }

    public static boolean isLockTaskActive(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return activityManager.isInLockTaskMode();
    }

    /** Onboarding has not finished: the device is not enrolled yet. */
    public static boolean isSetupPending(Context ctx) {
        return !MdmUtil.isEnrolled(ctx);
    }

    public static boolean isPasswordCompliant(Context ctx) {
        return ComplianceHolder.getInstance().isCompliant(ctx);
    }

    public static boolean isKioskBrowserEnabled(Context ctx) {
        return prefs(ctx).getBoolean("enableBrowser", false);
    }

    /** Tells the kiosk launcher that its settings changed. */
    public static void updateSettingsApp() {
        Context ctx = VelvivelApplication.appContext;
        ctx.sendBroadcast(new Intent("com.velvivel.mdm.REFRESH_LAUNCHER").setPackage(ctx.getPackageName()));
    }

    /** While the kiosk is active it is relaunched so that it takes up the new policy. */
    public static void refreshKioskState(Context ctx, boolean kioskActive, int requestCode) {
        if (!kioskActive) {
            return;
        }
        Intent intent = new Intent(ctx, LauncherActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    /** Whether the floating kiosk settings icon is shown (pref floatingIconVisible). */
    public static void setFloatingIconVisible(boolean visible) {
        prefs(VelvivelApplication.appContext).putBoolean("floatingIconVisible", visible);
    }

    // ---- Launcher choice ----

    /** Makes the kiosk launcher selectable in the home-app settings. */
    public static void prepareHomeSettings() {
        Context ctx = VelvivelApplication.appContext;
        ctx.getPackageManager().setComponentEnabledSetting(new ComponentName(ctx, LauncherActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void openLauncherChooser(Context ctx) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Intent chooser = Intent.createChooser(home, "Select home app");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    // ---- Volume, rotation, calls ----

    /** Sets the ring and music volume to the kiosk levels (prefs ringVolume, musicVolume: percent of the maximum, 75 by default). */
    public static void applyVolumeLevels(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        setVolume(audioManager, AudioManager.STREAM_RING, prefs(ctx).getInt("ringVolume", -1));
        setVolume(audioManager, AudioManager.STREAM_MUSIC, prefs(ctx).getInt("musicVolume", -1));
    }

    private static void setVolume(AudioManager audioManager, int stream, int level) {
        if (level >= 0) {
            audioManager.setStreamVolume(stream, Math.round(Math.min(level, 100) * audioManager.getStreamMaxVolume(stream) / 100f), 0);
        }
    }

    /** Puts back the kiosk volume levels after the user changed them. */
    public static void resetVolume(Context ctx) {
        applyVolumeLevels(ctx);
    }

    public static void enforceScreenRotation(Context ctx) {
        new ComplianceHolder().applyScreenRotation(ctx);
    }

    public static boolean isInCall(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && (audioManager.getMode() == AudioManager.MODE_IN_CALL
                || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
    }

    // ---- Kiosk app launching and icons ----

    public static boolean shouldClearTask(Context ctx) {
        return prefs(ctx).getBoolean("kioskclearactivityapp", false);
    }

    public static boolean shouldClearTaskForBlockedApp(Context ctx) {
        return prefs(ctx).getBoolean("setClearFlagForBlockedApps", false);
    }

    /** The package the kiosk last blocked (pref blockedAppPackage); "" when none. */
    public static String getBlockedAppPackage(Context ctx) {
        return prefs(ctx).getString("blockedAppPackage", "");
    }

    public static Drawable getDrawableFromFile(String path) {
        return Drawable.createFromPath(path);
    }

    /** Icon of the system Settings app; null when none resolves. */
    public static Drawable getSettingsIcon(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ResolveInfo info = pm.resolveActivity(new Intent(Settings.ACTION_SETTINGS), 0);
        return info != null ? info.loadIcon(pm) : null;
    }

    // ---- Ring and touch ----

    /** A ring command is ringing. */
    public static boolean isRingEnabled(Context ctx) {
        return RingtonePlayer.getInstance().isRinging();
    }

    /** Stops the ring, which puts the ring volume back. */
    public void resetRing(Context ctx) {
        RingtonePlayer.getInstance().stop();
    }

    /** A kiosk policy is in force. */
    public static boolean isKioskEnabled(Context ctx) {
        return prefs(ctx).getBoolean("hasKioskPolicy", false);
    }

    // ---- Kiosk browser and kiosk settings sheet ----

    /** The item whose identifier is this package, or null. */
    public static app.devicemanager.AppItem findAppByPackage(String packageName, java.util.List<app.devicemanager.AppItem> apps) {
        for (app.devicemanager.AppItem app : apps) {
            if (app.identifier != null && app.identifier.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /** The kiosk browser runs full screen, without system bars (pref enableWebViewFullScreen). */
    public static boolean isSystemUiHidden(Context ctx) {
        return prefs(ctx).getBoolean("enableWebViewFullScreen", false);
    }

    /** Kiosk web apps reload periodically (pref refreshWebApp). */
    public static boolean isReloadEnabled(Context ctx) {
        return prefs(ctx).getBoolean("refreshWebApp", false);
    }

    /** The reload period in ms; pref webAppRefreshInterval is in minutes. */
    public static long getReloadInterval(Context ctx) {
        return prefs(ctx).getInt("webAppRefreshInterval", 5) * 60000L;
    }

    /** A kiosk policy arrived since the kiosk last loaded its settings (pref hasKioskPolicyChange). */
    public static boolean isSettingsChanged(Context ctx) {
        return prefs(ctx).getBoolean("hasKioskPolicyChange", false);
    }

    /** Lost-mode settings JSON ({EnableWifi, EnableMobileData}), or null outside lost mode. */
    public static String getLostModeSettings(Context ctx) {
        return prefs(ctx).getString("lostModeSettings", null);
    }

    /** {package, class} of the mobile data settings screen, or null when none exists. */
    public static java.util.HashMap<String, String> getMobileDataOptions(Context ctx) {
        for (int i : new int[]{0, 2}) {
            String packageName = SettingsComponents.packageNames.get(i);
            String className = SettingsComponents.classNames.get(i);
            if (isActivityPresent(ctx, packageName, className)) {
                java.util.HashMap<String, String> options = new java.util.HashMap<>();
                options.put("package", packageName);
                options.put("class", className);
                return options;
            }
        }
        return null;
    }

    public static void openNetworkSettings(Activity activity, java.util.HashMap<String, String> options) {
        if (options == null) {
            return;
        }
        try {
            activity.startActivity(new Intent().setClassName(options.get("package"), options.get("class")));
        } catch (Exception e) {
            app.logging.LogUtil.logError("DeviceUtils", "openNetworkSettings: ", e);
        }
    }

    public static boolean isActivityPresent(Context ctx, String packageName, String className) {
        return new Intent().setClassName(packageName, className).resolveActivity(ctx.getPackageManager()) != null;
    }

    /** The last screen opened from the kiosk settings sheet (pref lastKioskSettingsActivity). */
    public static void recordLastActivity(Context ctx, String className) {
        prefs(ctx).putString("lastKioskSettingsActivity", className);
    }

    /** Airplane mode can be switched: it needs WRITE_SECURE_SETTINGS, held by a system build. */
    public static boolean isAirplaneModeSupported(Context ctx) {
        return ctx.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAirplaneModeOn(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /** The kiosk offers the airplane mode switch (pref kioskAirplaneMode). */
    public static boolean isAirplaneModeAllowed(Context ctx) {
        return prefs(ctx).getBoolean("kioskAirplaneMode", false);
    }

    public static void toggleAirplaneMode(Context ctx) {
        boolean on = !isAirplaneModeOn(ctx);
        try {
            Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            ctx.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        } catch (SecurityException e) {
            app.logging.LogUtil.logError("DeviceUtils", "toggleAirplaneMode: ", e);
        }
    }

    /** Kiosk menu gates, from the kiosk policy's preferences. */
    public static boolean isSyncAllowed(Context ctx) {
        return prefs(ctx).getBoolean("enableKioskSyncDevice", false);
    }

    public static boolean isWifiAllowed(Context ctx) {
        return prefs(ctx).getBoolean("showWifiList", false);
    }

    public static boolean isWifiConfigAllowed(Context ctx) {
        return prefs(ctx).getBoolean("allowDisableWifi", false);
    }

    public static boolean isMobileDataAllowed(Context ctx) {
        return prefs(ctx).getBoolean("enableMobileData", false);
    }

    public static boolean isNetworkTypeAllowed(Context ctx) {
        return prefs(ctx).getBoolean("enableNetworkType", false);
    }

    public static boolean isHotspotSupported(Context ctx) {
        return prefs(ctx).getBoolean("enableHotspot", false);
    }

    public static boolean isPermissionsAllowed(Context ctx) {
        return prefs(ctx).getBoolean("enablePermissionPage", false);
    }

    public static boolean isSettingsAccessAllowed(Context ctx) {
        return prefs(ctx).getBoolean("aboutInSettings", false);
    }

    public static boolean isStatusBarMenuEnabled(Context ctx) {
        return prefs(ctx).getBoolean("enableStatusBar", false);
    }

    /** A lockdown profile is in force. */
    public static boolean isStatusBarRestricted(Context ctx) {
        return MdmUtil.isKioskRestricted(ctx);
    }

    /** Credential storage is locked, so the kiosk preferences cannot be read. */
    public static boolean isStorageLocked(Context ctx) {
        return MdmUtil.isUserLocked(ctx);
    }

    /**
     * A slider over the activity that sets the screen brightness where the app may; closing it
     * sends BRIGHTNESS_SET to this package.
     */
    public static void openBrightnessSettings(Activity activity) {
        SeekBar slider = new SeekBar(activity);
        slider.setMax(255);
        slider.setProgress(Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MdmUtil.putSystemSetting(activity, Settings.System.SCREEN_BRIGHTNESS, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_brightness)
                .setView(slider)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> activity.sendBroadcast(new Intent("BRIGHTNESS_SET").setPackage(activity.getPackageName())))
                .show();
    }

    private static boolean torchOn;

    /** Switches the flash of the first camera that has one. */
    public static void toggleTorch() {
        android.hardware.camera2.CameraManager cameraManager = (android.hardware.camera2.CameraManager)
                VelvivelApplication.appContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraManager.setTorchMode(id, !torchOn);
                    torchOn = !torchOn;
                    return;
                }
            }
        } catch (Exception e) {
            app.logging.LogUtil.logError("DeviceUtils", "toggleTorch: ", e);
        }
    }

    /** While set, leaving the allowed screens brings the kiosk back (pref kioskLockdownActive). */
    public static void setLockdownActive(boolean active) {
        prefs(VelvivelApplication.appContext).putBoolean("kioskLockdownActive", active);
    }

    public static AppPreferences getAppPreferences() {
        return new AppPreferences();
    }

    public static class AppPreferences {
        /** The device is locked to the kiosk, so leaving the settings sheet returns to it. */
        public boolean shouldRestartKiosk(Context ctx) {
            return getInstance().isKioskActive(ctx);
        }
    }

    // ---- Kiosk activation from the main screen ----

    private static final KioskController kioskController = new KioskController();

    /**
     * Device-owner kiosk: the agent becomes the only lock-task package and the kiosk launcher the
     * persistent HOME, then the launcher opens; false undoes both.
     */
    public static void setKioskLockEnabled(Context ctx, boolean enabled) {
        DevicePolicyController controller = new DevicePolicyController(ctx);
        if (!MdmUtil.isDeviceOwner(ctx)) {
            return;
        }
        controller.enableLockTaskPackages(enabled ? new String[]{ctx.getPackageName()} : new String[0]);
        if (enabled) {
            android.content.IntentFilter home = new android.content.IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            prepareHomeSettings();
            controller.dpm.addPersistentPreferredActivity(controller.admin, home, new ComponentName(ctx, LauncherActivity.class));
            ctx.startActivity(new Intent(ctx, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            controller.dpm.clearPackagePersistentPreferredActivities(controller.admin, ctx.getPackageName());
        }
    }

    /** Knox kiosk mode off. */
    public static void stopKiosk(Context ctx) {
        com.samsung.android.knox.kiosk.KioskMode.getInstance(ctx).disableKioskMode();
    }

    /** Knox kiosk mode on, with the agent's kiosk launcher as the kiosk HOME. */
    public static void activateKnoxKiosk(Context ctx) {
        prepareHomeSettings();
        com.samsung.android.knox.kiosk.KioskMode.getInstance(ctx).enableKioskMode(ctx.getPackageName());
    }

    public static KioskController getKioskController() {
        return kioskController;
    }

    /** HOME resolves to this app. */
    public static boolean isCurrentLauncher(Context ctx) {
        return ctx.getPackageName().equals(getDefaultLauncherPackage(ctx));
    }

    /** The package of the default HOME app; "android" (the system chooser) when none is set. */
    public static String getDefaultLauncherPackage(Context ctx) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = ctx.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null ? info.activityInfo.packageName : "android";
    }

    /** With no default HOME set, makes the kiosk launcher selectable and opens HOME so the user picks it. */
    public static void resetLauncher(Context ctx) {
        prepareHomeSettings();
        ctx.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Locks the device to the kiosk launcher. */
    public static class KioskController {

        /** As device owner through lock task and the persistent HOME; otherwise the launcher just opens. */
        public void lockDevice(Activity activity) {
            if (MdmUtil.isDeviceOwner(activity)) {
                setKioskLockEnabled(activity, true);
            } else {
                getInstance().launchKiosk(activity);
            }
        }
    }
}
