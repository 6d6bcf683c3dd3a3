/*
 * Applies per-app runtime permission grant states from a policy payload, but only when the app is
 * device or profile owner. Under "AppPermissionList" the payload holds an array of objects keyed
 * by package name, and each key maps to an array of entries with "permission" and, for install,
 * "grantState". setAppPermissions starts one PermissionGrantTask thread per entry. It then
 * compares the installed packages of the current list with the set stored by the previous run, and
 * hands the packages that dropped out to processOldAppPermissions, which sets their previously
 * stored permissions back to the default grant state. Last, it saves the current package set and
 * permission JSON to preferences for the next run.
 */
package app.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.model.SummaryItem;
import app.mdm.core.DeviceCommand;
import app.devicemanager.AppInstallHelper;
import app.logging.LogUtil;
import app.util.FeatureFlags;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissionPolicy extends BasePasscodePolicy {

    /**
     * Application context read from a static field at construction; used for system services, the
     * admin component and the own package name.
     */
    public final Context context;

    /**
     * Permission list from the payload, with an empty array passed as the fallback, so the loops
     * below call length() without a null check.
     */
    public final JSONArray appPermissions;

    public final DevicePolicyManager devicePolicyManager;

    public final ComponentName adminComponent;

    public AppPermissionPolicy(JSONObject policyObject) {
        super(policyObject);

        this.context = VelvivelApplication.appContext;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);

        appPermissions = optJsonArray(policyObject, "AppPermissionList", new JSONArray());
    }

    @Override
    public List<SummaryItem> getSummary() {

        List<SummaryItem> summaryList = new ArrayList<>();
        // Counts top-level objects, not packages or permissions: [{"a":[...],"b":[...]}] yields
        // "1".
        int appPermissionListSize = appPermissions.length();

        summaryList.add(new SummaryItem("App restriction", String.valueOf(appPermissionListSize)));

        return summaryList;
    }

    @Override
    public void install(DeviceCommand command) {

        // Without owner rights nothing is applied and nothing is stored.
        if (isDeviceOrProfileOwner()) {
            // FALSE selects install mode, where each entry's own grantState is used.
            setAppPermissions(Boolean.FALSE);
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.mdm.app.permission",payloadIdentifier);
    }

    @Override
    public void remove() {

        // TRUE sets every listed permission to the default grant state. The payload is deleted
        // whether or not the app is an owner.
        if (isDeviceOrProfileOwner()) {
            setAppPermissions(Boolean.TRUE);
        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType,payloadIdentifier);
    }


    /**
     * The API 23 check is evaluated first, so on older releases the policy manager is never
     * queried.
     */
    public final boolean isDeviceOrProfileOwner() {
        return MdmUtil.isMarshmallowOrNewer() &&
                (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())
                        || devicePolicyManager.isProfileOwnerApp(context.getPackageName()));
    }

    /**
     * Starts a permission task with grant state 0 for every stored permission of the given packages.
     *
     * @param permissionRestrictedApps list of packages previously stored in shared preference
     * @param appPermissions           json stored in shared preference
     */
    public final void processOldAppPermissions(Set<String> permissionRestrictedApps, JSONArray appPermissions) {

        LogUtil.logDebug("AppPermissionPolicy", "processOldAppPermissions:");

        try {
            // Returns without work when either the stored JSON or the package set is empty.
            if (appPermissions.length() != 0 && !permissionRestrictedApps.isEmpty()) {

                JSONObject appSet;
                JSONArray permissionSet;
                String appSetKey;
                String permission;
                for (String appPackage : permissionRestrictedApps) {

                    // Packages that are no longer installed are skipped and their permissions are
                    // left alone.
                    if (!AppInstallHelper.isAppInstalled(appPackage)) {
                        continue;
                    }

                    // Every object in the array is searched, so a package listed in several
                    // objects has all of its entries reset.
                    for (int i = 0; i < appPermissions.length(); i++) {

                        appSet = appPermissions.getJSONObject(i);

                        Iterator<String> keys = appSet.keys();

                        while (keys.hasNext()) {

                            appSetKey = keys.next();

                            if (appSetKey.equals(appPackage)) {
                                // A failure on one package's array is logged, and the search goes
                                // on with the next key.
                                try {

                                    permissionSet = appSet.getJSONArray(appPackage);

                                    if (permissionSet.length() != 0) {
                                        for (int j = 0; j < permissionSet.length(); j++) {

                                            permission = permissionSet.getJSONObject(j).getString("permission");

                                            // Each permission gets its own thread, so the order in
                                            // which resets finish is not fixed.
                                            new Thread(
                                                    new PermissionGrantTask(this, appPackage, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
                                            ).start();
                                        }
                                    }
                                } catch (Exception ee) {
                                    LogUtil.logError("AppPermissionPolicy", "processOldAppPermissions: ee:", ee);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("AppPermissionPolicy", "processOldAppPermissions:Exception :", e);
        }
    }

    /**
     * Reads last run's package set from the device-protected secondary store when that key is
     * flagged, otherwise from normal preferences. It is copied into a new HashSet because a set
     * returned by SharedPreferences must not be modified.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void setAppPermissions(Boolean isRemove) {

        JSONArray permissionSet;
        String permission;
        JSONObject appSet;

        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        Set<String> appList = new HashSet<>(), tempAppList = new HashSet<>();
        // In remove mode this stays at the default state for every entry; in install mode it is
        // overwritten per entry.
        int grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;

        if (FeatureFlags.isDeviceProtectedKey("permissionRestrictedAppSet")
                && preferenceStore.secondaryPreferences != null) {
            appList = new HashSet<>(preferenceStore.secondaryPreferences.getStringSet("permissionRestrictedAppSet", appList));
        } else if (preferenceStore.preferences != null) {
            appList = new HashSet<>(preferenceStore.preferences.getStringSet("permissionRestrictedAppSet", appList));
        }

        try {

            String appSetKey;

            for(int i = 0; i < appPermissions.length(); i++) {

                appSet = appPermissions.getJSONObject(i);
                Iterator<String> keys= appSet.keys();

                while(keys.hasNext()) {


                    appSetKey = keys.next();

                    // Packages that are not installed are neither applied nor recorded in
                    // tempAppList, so they count as dropped if they were stored before.
                    if(!AppInstallHelper.isAppInstalled(appSetKey)) {
                        continue;
                    }
                    // tempAppList gathers every installed package of the current policy and
                    // becomes the stored set at the end.
                    tempAppList.add(appSetKey);
                    try {

                        permissionSet = appSet.getJSONArray(appSetKey);

                        for (int j = 0; j < permissionSet.length(); j++) {

                            if(!isRemove) {
                                grantState = permissionSet.getJSONObject(j).getInt("grantState");
                            }

                            permission = permissionSet.getJSONObject(j).getString("permission");

                            new Thread(
                                    new PermissionGrantTask(this, appSetKey, permission, grantState)
                            ).start();
                        }
                    } catch (JSONException e) {
                        LogUtil.logError("AppPermissionPolicy", "setAppPermission:Exception: ", e);
                    }

                    // Current packages are added here, but all of them are removed again below, so
                    // this does not change the final set.
                    if (!appList.isEmpty() && appList.contains(appSetKey)) {
                        continue;
                    }

                    appList.add(appSetKey);
                }

            }

        } catch (Exception e) {

            // A failure reading the array stops the loop, but the comparison and storing below
            // still run with what was collected.
            LogUtil.logError("AppPermissionPolicy", "setAppPermission: ", e);
        }
            // Leaves only packages stored before that are absent or uninstalled now. Example:
            // stored {a, b}, current installed {b, c}; appList becomes {a, b, c}, minus {b, c}
            // gives {a}, so only a's old permissions are reset.
            appList.removeAll(tempAppList);
            try {

                // The old permissions come from the JSON saved by the previous call. An empty
                // array is the fallback, and processOldAppPermissions then returns at once.
                processOldAppPermissions(
                        appList,
                        new JSONArray(
                                PreferenceStore.getInstance().getString(
                                        "appPermissionList",
                                        new JSONArray().toString()
                                )
                        )
                );
            } catch (JSONException exception) {
                LogUtil.logError("AppPermissionPolicy", "setAppPermission:Exception: ", exception);
            }
            // The new set is written only after the old one was read and processed, because the
            // old value decides which packages get reset.
            preferenceStore = PreferenceStore.getInstance();
            preferenceStore.beginEdit();
            if (preferenceStore.editor != null) {
                preferenceStore.editor.putStringSet("permissionRestrictedAppSet", tempAppList);
            }

            // When the key is device-protected, the set is also written to the secondary store so
            // that both copies match.
            if(FeatureFlags.isDeviceProtectedKey("permissionRestrictedAppSet") && preferenceStore.secondaryEditor != null){
                preferenceStore.secondaryEditor.putStringSet("permissionRestrictedAppSet",tempAppList);
            }
            preferenceStore.apply();
            //storing in localpref to remove permissions
            PreferenceStore.getInstance().putString("appPermissionList", appPermissions.toString());

    }

}
