/*
 * Supports what a device-owner or profile-owner admin app does after provisioning. It stores the
 * server extras from the provisioning bundle, picks the screen to launch next, grants the app its
 * runtime permissions through DevicePolicyManager, and hides or unhides apps when work is disabled
 * or enabled. Most flags are read the same way: the device-protected store is used on N and later
 * when FeatureFlags marks the key as device-protected; otherwise the user store is used while the
 * user is unlocked; otherwise a default. Writes go through PreferenceStore. disableWork records
 * the packages it hides under AfDisabledApps, and enableWork unhides those packages and then
 * empties the list.
 */
package app.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.mdm.ui.AccountActivity;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.AutoEnrollActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.IntroScreenActivity;
import com.velvivel.mdm.ui.RegisterDeviceActivity;
import com.velvivel.uem.androidtv.R;

import app.logging.ErrorLogger;
import dpc.profile.ProfileSetupTask;
import app.policy.BlacklistPolicy;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.command.ResponseSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Static helpers only, plus one static flag shared with AutoGrantTask.
 */
public class AfwUtil {

    /**
     * executeProvisioningTask writes this key and isPostProvisioningDone reads it.
     */
    public static final String KEY_POST_PROV_STATUS = "post_prov_done";

    /**
     * Copies the enrollment fields from the admin extras into preferences and forces
     * Authenticated, afw and acceptEula to true and hasRootAccess to false. An int key missing
     * from the bundle is stored as 0 and a missing string as null. Any exception, such as null
     * extras, is logged and not rethrown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void saveServerExtras(Context context, PersistableBundle extras) {

        try {
            LogUtil.logDebug("AfwUtil","setHexServerExtra: ");
            PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
            // The puts below are grouped into one edit that apply closes at the end.
            preferenceStore.beginEdit();
            preferenceStore.putString("MdmServer", extras.getString("MdmServer"));

            preferenceStore.putString("UDID", extras.getString("UDID"));
            // UserId, RequestId, deviceOwnership and afwtype are read as ints, so the bundle must
            // hold them as ints. A value stored under another type falls back to 0.
            preferenceStore.putInt("UserId", extras.getInt("UserId"));
            preferenceStore.putInt("RequestId", extras.getInt("RequestId"));
            preferenceStore.putString("UserName", extras.getString("UserName"));
            preferenceStore.putString("Email", extras.getString("Email"));
            preferenceStore.putInt("deviceOwnership", extras.getInt("deviceOwnership"));
            preferenceStore.putBoolean("Authenticated", true);
            preferenceStore.putBoolean("hasRootAccess", false);
            // afwtype is read later by isPersonalAfwType. Only the value 2 counts as personal
            // there, so a missing extra (0) is not personal.
            preferenceStore.putInt("afwtype", extras.getInt("afwtype"));
            preferenceStore.putBoolean("afw", true);
            preferenceStore.putBoolean("acceptEula", true);
            preferenceStore.putString("api_key", extras.getString("api_key"));
            preferenceStore.putString("aes_api_key", extras.getString("aes_api_key"));
            // The extra arrives as a string. parseBoolean ignores case, so "True" gives true,
            // while null, "yes" or "1" give false.
            preferenceStore.putBoolean("isEncryptedServer", Boolean.parseBoolean(extras.getString("isEncryptedServer")));

            preferenceStore.apply();

        } catch (Exception e) {
            LogUtil.logError("AfwUtil", ErrorLogger.appendMessage(e, ErrorLogger.builder("server extra exception : ")));
        }



    }

    /**
     * If the GSF Android ID is not yet available, it registers a Gservices observer and sends
     * nothing. Otherwise it forwards the ID. The getter is called a second time to get the value
     * that is sent.
     */
    public static void refreshAndroidId(Context context) {
        if (MdmUtil.getGsfAndroidId(context) == null) {
            MdmUtil.registerGservicesObserver(context);
        } else {
            sendAndroidIdUpdate(context, MdmUtil.getGsfAndroidId(context));
        }
    }

    /**
     * Delivers the Android ID to the enrollment service under the UPDATE_ANDROID_ID action, with
     * the ID in the AndroidID extra.
     */
    public static void sendAndroidIdUpdate(Context context, String androidId) {
        Intent androidIdIntent = new Intent("com.velvivel.mdm.UPDATE_ANDROID_ID");
        androidIdIntent.putExtra("AndroidID", androidId);

        // On O and later, background services cannot simply be started, so the work is queued
        // through JobIntentService. Every enqueueWork call for the same service class must use the
        // same job ID, 927541 here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, EnrollmentJobService.class,
                    927541, androidIdIntent);
        } else {
            androidIdIntent.setClass(context, EnrollmentService.class);
            context.startService(androidIdIntent);
        }
    }

    /**
     * Reads each element with getString, so T is only String in practice; the cast is unchecked.
     * If reading fails part way, the elements read so far are returned. A null array throws inside
     * the try and gives an empty list.
     */
    public static <T> ArrayList<T> jsonArrayToList(JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        try{
            for (int i = 0, count = array.length(); i < count; i++) {
                list.add((T) array.getString(i));
            }
        }catch (Exception e){
            Log.e("AfwUtil", "toList: ",e );
        }

        return list;
    }

    /**
     * Set to true by AutoGrantTask before granting and reset by autoGrantPermissions after its
     * loop. If the outer try in autoGrantPermissions throws before the reset, the flag stays true.
     */
    public static boolean autoGranting = false;

    /**
     * Runs autoGrantPermissions off the main thread and raises autoGranting first, so other code
     * can see that granting is in progress.
     */
    public static class AutoGrantTask extends AsyncTask<Void, Void, Void> {
        public Context context;

        public AutoGrantTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... params) {
            autoGranting = true;
            AfwUtil.autoGrantPermissions(context);

            return null;
        }
    }

    /**
     * True when a migrated account name is stored or MdmUtil reports a work account.
     */
    public static boolean isAccountSetUp(Context context) {
        if (getMigratedAccount(context) != null || MdmUtil.hasWorkAccount(context)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads afw_setup_wizard, which getPostProvisioningLaunchIntent sets to true. It returns false
     * when the key is unset, and also when the user is locked and the key is not device-protected.
     */
    public static boolean isSetupWizardDone(Context context) {
        SharedPreferences deviceSp = null;
        SharedPreferences userSp = null;
        context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        if (!MdmUtil.isUserLocked(context)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String key = "afw_setup_wizard";
        if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
            return deviceSp.getBoolean(key, false);
        }
        if (userSp != null) {
            return userSp.getBoolean(key, false);
        }
        return false;
    }

    public static boolean isSetupWizardIntent(Intent intent) {
        return intent != null && intent.getExtras() != null && (intent.getExtras().get("is_setup_wizard") != null) && !(getAccountFromIntent(intent) != null && getAccountFromIntent(intent).name.equals("Android Enterprise"));
    }

    /**
     * The bundle form of isSetupWizardIntent: the account name comes from the account_name string
     * instead of a parcelled Account.
     */
    public static boolean isSetupWizardBundle(PersistableBundle bundle) {
        return bundle != null && (bundle.get("is_setup_wizard") != null) && !(getAccountName(bundle) != null && getAccountName(bundle).equals("Android Enterprise"));
    }

    public static String getAccountName(PersistableBundle bundle) {
        if (bundle != null) {
            return bundle.getString("account_name", null);
        }
        return null;
    }

    /**
     * setPermissionGrantState needs API 23. Each permission in getRequiredPermissions is granted
     * to this app as admin. A failure or exception on one permission is logged and the loop moves
     * to the next. The debug line reports granted against total; for example, 12 of 15 means three
     * returned false, threw, or were skipped as denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void autoGrantPermissions(Context context) {
        try {
            String packageName = context.getPackageName();
            ComponentName adminComponentName = getAdminComponent(context);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            List<String> permissions = getRequiredPermissions();
            int granted = 0;
            for (String permission : permissions) {
                // permissions explicitly denied by policy are left alone
                if (devicePolicyManager.getPermissionGrantState(adminComponentName, context.getPackageName(), permission) != DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED) {
                    try {
                        boolean result = devicePolicyManager.setPermissionGrantState(adminComponentName, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        Log.d("AfwUtil", "Auto-granting " + permission + ", success: " + result);
                        if (result) {
                            granted++;
                        } else {
                            LogUtil.logWarning("AfwUtil", "autoGrantRequestedPermissionsToSelf", permission, "failed");
                        }
                    } catch (Exception e) {
                        Log.e("AfwUtil", "autoGrantRequestedPermissionsToSelf: exception :" + permission);
                    }
                }
            }
            // Reached only after the whole loop, so the flag is cleared even when some grants
            // failed.
            autoGranting = false;
            LogUtil.logDebug("AfwUtil: autoGrantRequestedPermissionsToSelf: success: total", granted, permissions.size());
        } catch (Exception e) {
            LogUtil.logError("AfwUtil", "autoGrantRequestedPermissionsToSelf Exception: ", e);
        }
    }



    /**
     * Uses the static application context instead of taking a Context. Before L it always reports
     * no restriction.
     */
    public static boolean hasUserRestriction(String restrictionKey) {
        Context context = VelvivelApplication.appContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return userManager.hasUserRestriction(restrictionKey);
        }
        return false;
    }

    /**
     * Runs only for the work-profile app. It reads AfDisableWork and AfDisableScheduled. When
     * disabling is requested and not yet scheduled, it sets an alarm that later broadcasts the
     * disable action. When disabling is not requested, it unhides the apps at once. Any exception
     * is logged.
     */
    public static void setAlarmForDisableWork(Context context) {
        try {
            if (MdmUtil.isWorkProfileApp(context)) {
                Context appContext = context.getApplicationContext();
                SharedPreferences deviceSp = null;
                SharedPreferences userSp = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceSp = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
                }
                if (!MdmUtil.isUserLocked(appContext)) {
                    userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
                }
                boolean disableWork = false;
                if (FeatureFlags.isDeviceProtectedKey("AfDisableWork") && deviceSp != null) {
                    disableWork = deviceSp.getBoolean("AfDisableWork", false);
                } else if (userSp != null) {
                    disableWork = userSp.getBoolean("AfDisableWork", false);
                }

                Context scheduledContext = context.getApplicationContext();
                SharedPreferences scheduledDeviceSp = null;
                SharedPreferences scheduledUserSp = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    scheduledDeviceSp = PreferenceManager.getDefaultSharedPreferences(scheduledContext.createDeviceProtectedStorageContext());
                }
                if (!MdmUtil.isUserLocked(scheduledContext)) {
                    scheduledUserSp = PreferenceManager.getDefaultSharedPreferences(scheduledContext);
                }
                boolean disableScheduled = false;
                if (FeatureFlags.isDeviceProtectedKey("AfDisableScheduled") && scheduledDeviceSp != null) {
                    disableScheduled = scheduledDeviceSp.getBoolean("AfDisableScheduled", false);
                } else if (scheduledUserSp != null) {
                    disableScheduled = scheduledUserSp.getBoolean("AfDisableScheduled", false);
                }

                // AfDisableScheduled is set after scheduling, so repeated calls while a disable is
                // pending add no second alarm.
                if (disableWork && !disableScheduled) {
                    long now = System.currentTimeMillis();
                    Context delayContext = context.getApplicationContext();
                    SharedPreferences delayDeviceSp = null;
                    SharedPreferences delayUserSp = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        delayDeviceSp = PreferenceManager.getDefaultSharedPreferences(delayContext.createDeviceProtectedStorageContext());
                    }
                    if (!MdmUtil.isUserLocked(delayContext)) {
                        delayUserSp = PreferenceManager.getDefaultSharedPreferences(delayContext);
                    }
                    // default delay is three minutes
                    int delay = 180000;
                    if (FeatureFlags.isDeviceProtectedKey("AfTimeToDisable") && delayDeviceSp != null) {
                        delay = delayDeviceSp.getInt("AfTimeToDisable", 180000);
                    } else if (delayUserSp != null) {
                        delay = delayUserSp.getInt("AfTimeToDisable", 180000);
                    }
                    long at = now + delay;
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, HexAlarmReceiver.class);
                    intent.setAction("com.velvivel.work.disable");
                    // The same receiver, action and request code 0 give a matching PendingIntent,
                    // so a new alarm replaces any earlier one instead of adding to it.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, MdmUtil.getPendingIntentFlags());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // On 14 and later, an inexact window is used instead. It lets the alarm
                        // fire anywhere in the 60 seconds after at.
                        am.setWindow(AlarmManager.RTC_WAKEUP, at, 60000L, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // This form still fires while the device is in Doze.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
                    }
                    new PreferenceStore(context.getApplicationContext()).putBoolean("AfDisableScheduled", true);
                }
                // The checks are separate: disableWork true never re-enables apps, and disableWork
                // false always calls enableWork, even if an alarm was scheduled before.
                if (!disableWork) {
                    enableWork(context);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("AfwUtil", "setAlarmManagerForDisableWork: ", e);
        }
    }

    /**
     * Does nothing unless the app is device or profile owner. It unhides every package listed
     * under AfDisabledApps and then stores an empty array. If parsing fails or one unhide throws,
     * the catch logs it and the stored list is kept.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableWork(Context context) {
        if (!isDeviceOrProfileOwner(context)) return;

        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences deviceSp = null;
            SharedPreferences userSp = null;
            String key = "AfDisabledApps";
            // "[]", the value used when the key is unset or no store can be read.
            String defValue = new JSONArray().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = appContext.createDeviceProtectedStorageContext();
                deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
            }
            if (!MdmUtil.isUserLocked(appContext)) {
                userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
            }

            String storedApps;
            if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
                storedApps = deviceSp.getString(key, defValue);
            } else if (userSp != null) {
                storedApps = userSp.getString(key, defValue);
            } else {
                storedApps = defValue;
            }
            JSONArray jsonArray = new JSONArray(storedApps);
            DevicePolicyController manager = new DevicePolicyController(context);
            for (int i = 0; i < jsonArray.length(); i++) {
                manager.setApplicationHidden(jsonArray.getString(i), false);
            }
            // Cleared only after every package has been unhidden.
            new PreferenceStore(context.getApplicationContext()).putString(key, new JSONArray().toString());
            LogUtil.logDebug("AfwUtil: enableWork: complete");
        } catch (Exception e) {
            LogUtil.logWarning("AfwUtil: enableWork", e);
        }
    }

    /**
     * Does nothing unless the app is device or profile owner. It hides every package from
     * getInstalledApps except four it keeps, appends each hidden name to AfDisabledApps, and saves
     * the list so enableWork can undo it. Names are appended without a duplicate check, so a
     * second call lists a package twice; enableWork just unhides it again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void disableWork(Context context) {
        if (!isDeviceOrProfileOwner(context)) return;
        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences deviceSp = null;
            SharedPreferences userSp = null;
            String key = "AfDisabledApps";
            String defValue = new JSONArray().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = appContext.createDeviceProtectedStorageContext();
                deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
            }
            if (!MdmUtil.isUserLocked(appContext)) {
                userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
            }

            String storedApps;
            if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
                storedApps = deviceSp.getString(key, defValue);
            } else if (userSp != null) {
                storedApps = userSp.getString(key, defValue);
            } else {
                storedApps = defValue;
            }
            JSONArray jsonArray = new JSONArray(storedApps);
            DevicePolicyController manager = new DevicePolicyController(context);
            // The non-launch blacklist flag decides whether non-system apps without a launcher
            // entry are hidden too.
            List<String> apps = getInstalledApps(context, BlacklistPolicy.isNonLaunchBlacklisted(context));
            {
                // Keeps Settings and this app's own related packages visible; hiding them would
                // hide the tools used to manage or recover the device.
                apps.remove("com.android.settings");
                apps.remove("com.velvivel.mdm.work");
                apps.remove("com.velvivel.hexnoderemote");
                apps.remove("com.velvivel.hexnodeassist");
                for (String app : apps) {
                    manager.setApplicationHidden(app, true);
                    jsonArray.put(app);
                }
                new PreferenceStore(context.getApplicationContext()).putString(key, jsonArray.toString());
                LogUtil.logDebug("AfwUtil: disableWork: complete");
            }
        } catch (Exception e) {
            LogUtil.logWarning("AfwUtil: disableWork", e);
        }
    }

    /**
     * Returns every launchable package. With suppress, it also
     * returns non-system packages that have no launch intent. Those packages are also added once
     * to the stored AfwNonLaunchableApps list, which this method only ever grows. A package that
     * fails is skipped. If the package list itself cannot be read, the result is empty and nothing
     * is stored.
     */
    public static List<String> getInstalledApps(Context context, boolean suppress) {
        List<String> packages = new ArrayList<>();
        List<PackageInfo> installedPackages = null;
        try {
            installedPackages = context.getPackageManager().getInstalledPackages(0);
            Context appContext = context.getApplicationContext();
            SharedPreferences deviceSp = null;
            SharedPreferences userSp = null;
            String key = "AfwNonLaunchableApps";
            String defValue = new JSONArray().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = appContext.createDeviceProtectedStorageContext();
                deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
            }
            if (!MdmUtil.isUserLocked(appContext)) {
                userSp = PreferenceManager.getDefaultSharedPreferences(appContext);
            }

            String storedApps;
            if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
                storedApps = deviceSp.getString(key, defValue);
            } else if (userSp != null) {
                storedApps = userSp.getString(key, defValue);
            } else {
                storedApps = defValue;
            }
            // Names seen as non-launchable in earlier calls; new ones are appended below.
            List<String> previousPackages = jsonArrayToList(new JSONArray(storedApps));
            for (PackageInfo packageInfo : installedPackages) {
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                    // A package counts as launchable when the package manager returns a launcher
                    // intent for it.
                    boolean launchable = context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null;
                    if (launchable) {
                        packages.add(applicationInfo.packageName);
                    } else if (suppress && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        packages.add(applicationInfo.packageName);
                        try {
                            if (!previousPackages.contains(applicationInfo.packageName))
                                previousPackages.add(applicationInfo.packageName);
                        } catch (Exception e) {
                            LogUtil.logError("AfwUtil: getInstalledApps", e);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logError("AfwUtil: getInstalledApps", e);
                }
            }
            // The whole list is rewritten on every successful pass, even when nothing new was
            // added.
            PreferenceStore.getInstance().putString(key, new JSONArray(previousPackages).toString());
        } catch (Exception e) {
            LogUtil.logError("AfwUtil: getInstalledApps", e);
        }
        return packages;
    }

    /**
     * Lists every package matched with MATCH_DISABLED_COMPONENTS and MATCH_UNINSTALLED_PACKAGES.
     * No filter is applied, so enabled packages are included as well. On error the list holds
     * whatever was added before the failure.
     */
    public static List<String> getDisabledApps(Context context) {
        List<String> disabledPackages = new ArrayList<>();
        try {
            List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            {
                for (PackageInfo packageInfo : installedPackages) {
                    disabledPackages.add(packageInfo.packageName);
                }
            }
        } catch (Exception e) {
            LogUtil.logWarning("AfwUtil: getDisabledApps", e);
        }
        return disabledPackages;
    }

    /**
     * Returns the account name stored under afw_account_migrated, which
     * getPostProvisioningLaunchIntent writes for setup-wizard bundles. Returns null when it is
     * unset or unreadable.
     */
    public static String getMigratedAccount(Context context) {
        SharedPreferences deviceSp = null;
        SharedPreferences userSp = null;
        context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        if (!MdmUtil.isUserLocked(context)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String key = "afw_account_migrated";
        if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
            return deviceSp.getString(key, null);
        }
        if (userSp != null) {
            return userSp.getString(key, null);
        }
        return null;
    }

    /**
     * clearApplicationUserData and getMainExecutor need API 28. Clearing runs asynchronously. The
     * listener, run on the main executor, sets status 1 on success and 2 on failure and then sends
     * the command's response. If the call itself throws, status becomes 2 but no response is sent.
     */
    public static void clearAppData(final Context context, String pkgName, final DeviceCommand command) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            dpm.clearApplicationUserData(new ComponentName(context, VelvivelDeviceAdminReceiver.class), pkgName, context.getMainExecutor(),
                    new DevicePolicyManager.OnClearApplicationUserDataListener() {
                        @Override
                        public void onApplicationUserDataCleared(String packageName, boolean succeeded) {
                            LogUtil.logDebug("AfwUtil", ErrorLogger.concat("onApplicationUserDataCleared: package ", packageName, " data cleared ? "), succeeded);
                            if (succeeded)
                                command.status = 1;
                            else
                                command.status = 2;
                            final Intent intent = new Intent();
                            intent.putExtra("DATA", command.buildResponse().toString());
                            // The response is sent on its own thread, so the send stays off the
                            // main thread the listener runs on.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    ResponseSender intentSender = new ResponseSender();
                                    intentSender.send(intent);
                                }
                            };
                            thread.start();
                        }
                    });

        } catch (Exception e) {
            LogUtil.logError("AfwUtil", "exception in clear app data: ", e);
            command.status = 2;
        }
    }

    /**
     * Reads the "account" extra; a null intent gives null.
     */
    public static Account getAccountFromIntent(Intent intent) {
        return intent != null ? intent.getParcelableExtra("account") : null;
    }

    /**
     * The arguments reach the constructor in a different order: bypassHidden becomes skipHidden
     * and isHidden becomes hidden.
     */
    public static void enableApplications(Context context, ArrayList<String> applications, boolean isHidden, boolean bypassHidden) {
        new EnableAppsThread(context, applications, bypassHidden, isHidden).start();
    }

    /**
     * False when the key is unset, and also when the user is locked and the key is not
     * device-protected.
     */
    public static boolean isPostProvisioningDone(Context context) {
        boolean postProvisioningDone = false;
        SharedPreferences defaultPrefs = null;
        SharedPreferences deviceProtectedPrefs = null;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceProtectedContext = appContext.createDeviceProtectedStorageContext();
            deviceProtectedPrefs = PreferenceManager.getDefaultSharedPreferences(deviceProtectedContext);
        }
        if (!MdmUtil.isUserLocked(appContext))
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (FeatureFlags.isDeviceProtectedKey(KEY_POST_PROV_STATUS) && deviceProtectedPrefs != null) {
            postProvisioningDone = deviceProtectedPrefs.getBoolean(KEY_POST_PROV_STATUS, false);
        } else if (defaultPrefs != null) {
            postProvisioningDone = defaultPrefs.getBoolean(KEY_POST_PROV_STATUS, false);
        }
        return postProvisioningDone;
    }


    /**
     * Returns false if the flag is already set. Otherwise it sets the flag first, so even when the
     * work below throws the method returns true and later calls return false. Server extras are
     * saved only for a profile owner whose bundle is not a setup-wizard bundle.
     */
    public static boolean executeProvisioningTask(Context context, PersistableBundle extras) {
        if (isPostProvisioningDone(context)) {
            return false;
        } else {
            new PreferenceStore(context.getApplicationContext()).putBoolean(KEY_POST_PROV_STATUS, true);
            try {
                DeviceSettings.initialize(context);
                if (MdmUtil.isProfileOwner(context)) {
                    if (!isSetupWizardBundle(extras)) {
                        saveServerExtras(context, extras);
                    }
                }
            } catch (Exception e) {
                LogUtil.logError("AfwUtil", "executeProvisioningTask: ", e);
            }
            return true;
        }
    }


    /**
     * Returns null unless this app is profile owner or device owner. Otherwise the order
     * is as follows. If already authenticated, a device owner gets admin activation and anyone
     * else gets registration. If not authenticated, a device owner with a server extra gets
     * auto-enroll, a profile owner gets enrollment with the admin extras, and anyone else gets the
     * intro screen. It also records setup-wizard state and may return an account screen that wraps
     * the chosen intent.
     */
    public static final Intent getPostProvisioningLaunchIntent(Context context, PersistableBundle extras) {
        boolean profileOwner = MdmUtil.isProfileOwner(context);
        boolean deviceOwner = MdmUtil.isDeviceOwner(context);
        boolean setupWizard = AfwUtil.isSetupWizardBundle(extras);
        if (!profileOwner && !deviceOwner) {
            Log.d("AfwUtil", "getPostProvisioningLaunchIntent: Unable to make profile/device owner");
            return null;
        }
        SharedPreferences defaultPrefs = null;
        SharedPreferences deviceProtectedPrefs = null;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceProtectedContext = appContext.createDeviceProtectedStorageContext();
            deviceProtectedPrefs = PreferenceManager.getDefaultSharedPreferences(deviceProtectedContext);
        }
        if (!MdmUtil.isUserLocked(appContext))
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // saveServerExtras sets this flag, so an earlier saved provisioning counts as
        // authenticated.
        boolean authenticated = false;
        if (FeatureFlags.isDeviceProtectedKey("Authenticated") && deviceProtectedPrefs != null) {
            authenticated = deviceProtectedPrefs.getBoolean("Authenticated", false);
        } else if (defaultPrefs != null) {
            authenticated = defaultPrefs.getBoolean("Authenticated", false);
        }
        Intent launchIntent;
        if (authenticated) {
            if (deviceOwner) {
                launchIntent = new Intent(context, AdminActivationActivity.class);
            } else {
                launchIntent = new Intent(context, RegisterDeviceActivity.class);
            }
        } else {
            // Needs device owner plus at least one of the three server keys. A profile owner, or a
            // device owner without these keys, falls to the later branches.
            if ((deviceOwner && ((extras != null) && (extras.containsKey("serverUri") || extras.containsKey("kmeUri") || extras.containsKey("MdmServer"))))) {
                String enrollServer = "";
                if (extras != null) {
                    PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                    preferenceStore.beginEdit();
                    // Precedence is MdmServer, then serverUri, then kmeUri, and only the first key
                    // present sets its enrollment flag.
                    if (extras.containsKey("MdmServer")) {
                        preferenceStore.putBoolean("isQrCodeEnrolment", true);
                        enrollServer = extras.getString("MdmServer", "");
                    } else if (extras.containsKey("serverUri")) {
                        preferenceStore.putBoolean("isZeroTouchEnrollment", true);
                        enrollServer = extras.getString("serverUri", "");
                    } else if (extras.containsKey("kmeUri")) {
                        preferenceStore.putBoolean("isKnoxDeviceOwnerEnrollment", true);
                        enrollServer = KmeUriParser.getServerUrl(extras.getString("kmeUri", ""));
                        if (extras.containsKey("username")) {
                            MdmUtil.saveKnoxUserName(extras.getString("username"), context);
                        }
                    }
                    if (!enrollServer.equals(""))
                        preferenceStore.putString("MdmServer", (enrollServer.charAt(enrollServer.length() - 1) == '/') ? enrollServer.substring(0, enrollServer.length() - 1) : enrollServer);
                    preferenceStore.apply();
                }
                launchIntent = new Intent(context, AutoEnrollActivity.class);
                // Credentials are passed on only when the kmeUri enrollment flag is not set.
                // extras is non-null here because the branch condition required it.
                if (!MdmUtil.isKnoxDeviceOwnerEnrollment(context)) {
                    launchIntent.putExtra("username", extras.getString("username", ""));
                    launchIntent.putExtra("password", extras.getString("password", ""));
                }
            } else if (profileOwner) {
                launchIntent = new Intent(context, EnrollmentActivity.class);
                launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
            } else {
                launchIntent = new Intent(context, IntroScreenActivity.class);
            }
            // Set on every unauthenticated path, whichever screen was chosen.
            PreferenceStore.getInstance().putBoolean("isIntroScreenOpened", true);
        }
        if (setupWizard)
            new PreferenceStore(context.getApplicationContext()).putString("afw_account_migrated", getAccountName(extras));
        // Written for every owner, so the isSetupWizardDone check below reads the value just
        // stored.
        new PreferenceStore(context.getApplicationContext()).putBoolean("afw_setup_wizard", true);
        launchIntent.putExtra("is_afw_setup", true);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AfwUtil.isSetupWizardDone(context)) {
            // Only the work package, and only as profile owner, names the profile, enables it and
            // starts ProfileSetupTask.
            if (context.getPackageName().equals("com.velvivel.mdm.work")) {
                if (MdmUtil.isProfileOwner(context)) {
                    DevicePolicyController controller = new DevicePolicyController(context);
                    controller.dpm.setProfileName(controller.admin, controller.context.getString(R.string.profile_name));
                    controller.dpm.setProfileEnabled(controller.admin);
                    new ProfileSetupTask(controller.context, controller.admin).execute();
                    LogUtil.logDebug("AfwTask", "enableProfile: done");
                }
            }
        }


        // For the personal type (afwtype 2) outside a setup-wizard bundle, GET_ACCOUNTS is granted
        // through policy if it is missing. If the device has no accounts or no migrated account
        // name is stored, AccountActivity is returned with the chosen intent under
        // nextActivityIntent. A SecurityException falls through to the plain intent.
        if (!setupWizard && AfwUtil.isPersonalAfwType(context)) {
            AccountManager accountManager = AccountManager.get(context);
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                new DevicePolicyController(context).setAppPermission(context.getPackageName(), Manifest.permission.GET_ACCOUNTS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
            try {
                // Both conditions are required: three device accounts but no stored migrated name
                // still routes through AccountActivity.
                boolean hasAccount = accountManager.getAccounts().length != 0 && (getMigratedAccount(context) != null);
                if (!hasAccount) {
                    Intent accountIntent = new Intent(context, AccountActivity.class);
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    accountIntent.putExtra("nextActivityIntent", launchIntent);
                    return accountIntent;
                }
            } catch (SecurityException e) {
                Log.e("AfwUtil", "getPostProvisioningLaunchIntent: ", e);
            }
        }
        return launchIntent;
    }

    /**
     * Defaults to true. It is false only on Q and later for a device owner whose
     * DEVICE_PROVISIONED global setting is not 1. A missing setting makes getInt throw; that is
     * logged and the result stays true.
     */
    public static boolean isProvisioned(Context context) {
        boolean isProvisioned = true;
        LogUtil.logDebug("AfwUtil", "isProvisioned: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (MdmUtil.isDeviceOwner(context)) {
                try {
                    if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED) != 1) {
                        isProvisioned = false;
                    }
                } catch (Exception e) {
                    LogUtil.logError("AfwUtil", "checkProvisionStatus: Exception: ", e);
                }
            }
        }
        return isProvisioned;
    }

    /**
     * The admin receiver component that DevicePolicyManager calls in this class are made against.
     */
    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), VelvivelDeviceAdminReceiver.class);
    }

    /**
     * Builds a new mutable list on each call from nine base permissions plus those of newer
     * platform levels. On API 33 and later that gives 9 + 1 + 1 + 3 + 1 = 15 entries.
     */
    public static List<String> getRequiredPermissions() {
        List<String> required = new ArrayList<>(Arrays.asList(
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            required.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            required.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required.add(Manifest.permission.BLUETOOTH_SCAN);
            required.add(Manifest.permission.BLUETOOTH_CONNECT);
            required.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return required;
    }

    /**
     * False before L, when DevicePolicyManager is unavailable, or when this package is neither
     * device nor profile owner.
     */
    public static boolean isDeviceOrProfileOwner(Context context) {
        boolean owner = false;
        if (MdmUtil.isLollipopOrNewer()) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null) {
                if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName()))
                    owner = true;
            }
        }
        return owner;
    }

    /**
     * True only for the work-profile app when afwtype is 2. The default of 1 and a stored 0 both
     * mean not personal, and an unreadable store gives false.
     */
    public static boolean isPersonalAfwType(Context context) {
        if (!MdmUtil.isWorkProfileApp(context))
            return false;
        SharedPreferences deviceSp = null;
        SharedPreferences userSp = null;
        context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            deviceSp = PreferenceManager.getDefaultSharedPreferences(deviceContext);
        }
        if (!MdmUtil.isUserLocked(context)) {
            userSp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String key = "afwtype";
        if (FeatureFlags.isDeviceProtectedKey(key) && deviceSp != null) {
            return deviceSp.getInt(key, 1) == 2;
        }
        if (userSp != null) {
            return userSp.getInt(key, 1) == 2;
        }
        return false;
    }
}
