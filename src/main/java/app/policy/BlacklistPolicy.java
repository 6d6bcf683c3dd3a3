/*
 * Reads an app blacklist or whitelist from a payload and enforces it in two ways: through the
 * license store on Knox-capable devices, and through DevicePolicyController package hiding when
 * the app is device or profile owner. install first persists the non-launch flag. It then swaps
 * the previously saved store policy for the new one and works out which packages to hide. The
 * hidden set is recorded under "AfwHiddenApps" so that the next install or remove can unhide it.
 * remove reverses both paths and then deletes the saved payload. A type of 1 means whitelist, and
 * any other value is handled as a blacklist.
 */
package app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velvivel.mdm.VelvivelApplication;

import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.util.AfwUtil;
import app.util.DevicePolicyController;
import app.util.FeatureFlags;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;
import app.manager.LicenseInfo;
import core.platform.common.util.DeviceCapabilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistPolicy extends BasePasscodePolicy {
    public Context context = VelvivelApplication.appContext;
    public LicenseInfo store = LicenseInfo.getInstance();
    public ConfigFetcher repository = new ConfigFetcher();
    public JSONArray blacklistApps = new JSONArray();
    /**
     * 1 selects whitelist mode; the default 0, or any other value, selects blacklist mode.
     */
    public int blacklistType;
    public boolean blacklistNonLaunch = false;

    public BlacklistPolicy(JSONObject payload) {
        super(payload);

        blacklistType = optInt(payload, "BlacklistType", 0);
        // Stays null when the key is missing or is not an array; getSummary checks for that case.
        blacklistApps = optJsonArray(payload, "BlacklistAppIdentifiers", null);
        blacklistNonLaunch = optBoolean(payload, "BlacklistNonLaunchApp", false);
    }

    /**
     * Reads the flag that install persists; in whitelist mode it is passed to
     * AfwUtil.getInstalledApps and also decides whether the stored non-launchable packages are
     * spared from hiding.
     */
    public static boolean isNonLaunchBlacklisted(Context context) {
        return PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("BlacklistNonLaunchApp", false);
    }

    @Override
    public List<SummaryItem> getSummary() {

        List<SummaryItem> list = new ArrayList<>();
        String text = "No of Blacklisted apps";
        int value = 0;
        if (blacklistApps != null) {
            value = blacklistApps.length();
        }
        // In whitelist mode the count shown is one less than the array length, so 4 identifiers
        // display as 3.
        if (blacklistType == 1) {
            text = "No of Whitelisted apps";
            value--;
        }
        list.add(new SummaryItem(text, String.valueOf(value)));
        return list;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        LogUtil.logDebug("ApplicationsPolicy", "install");
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // The non-launch flag is written before any enforcement starts.
        preferenceStore.beginEdit();
        preferenceStore.putBoolean("BlacklistNonLaunchApp", blacklistNonLaunch);
        preferenceStore.apply();

        if (store != null && DeviceCapabilities.isKnoxSupported()) {
            // clear the previously saved policy before applying the new one
            JSONObject blacklistJSON = repository.fetchPolicy(this.payloadIdentifier, this.payloadType);
            // The saved payload for this identifier and type may be null or lack keys; the opt
            // helpers then catch the error and fall back to type 0 and a null list.
            store.clearAppPolicy(optInt(blacklistJSON, "BlacklistType", 0), optJsonArray(blacklistJSON, "BlacklistAppIdentifiers", null));

            store.applyAppPolicy(blacklistType, blacklistApps);
        }

        // The owner path hides packages itself and keeps its own record of them, separate from the
        // license store.
        if (AfwUtil.isDeviceOrProfileOwner(context)) {
            Context ctx = context;
            int type = blacklistType;
            JSONArray apps = blacklistApps;
            try {
                JSONArray hiddenApps = new JSONArray();
                List<String> policyApps = AfwUtil.jsonArrayToList(apps);
                Context appContext = ctx.getApplicationContext();
                SharedPreferences protectedPrefs;
                SharedPreferences prefs = null;
                // Device protected storage only exists from API 24, so older releases read the
                // hidden list only from normal preferences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    protectedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
                } else {
                    protectedPrefs = null;
                }
                // Credential-encrypted preferences can only be read once the user is unlocked;
                // until then prefs stays null.
                if (!MdmUtil.isUserLocked(appContext)) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                }
                // the hidden-app list may be kept in device protected storage
                String storedHidden = FeatureFlags.isDeviceProtectedKey("AfwHiddenApps") && protectedPrefs != null
                        ? protectedPrefs.getString("AfwHiddenApps", "[]")
                        : prefs != null ? prefs.getString("AfwHiddenApps", "[]") : "[]";
                // When neither preference source is available, the "[]" fallback yields an empty
                // list and nothing is unhidden later.
                List<String> previouslyHidden = AfwUtil.jsonArrayToList(new JSONArray(storedHidden));
                LogUtil.logDebug("AfwUtil: applyAppPolicy", type == 1 ? "Whitelist" : "Blacklist");
                DevicePolicyController controller = new DevicePolicyController(ctx);
                if (type == 1) {
                    new PreferenceStore(ctx.getApplicationContext()).putString("AfwWhitelistedApps", new JSONArray(policyApps).toString());
                    // whitelist: show the listed apps and hide every other installed app
                    for (String packageName : policyApps) {
                        controller.setApplicationHidden(packageName, false);
                    }
                    // The candidates are all installed apps plus earlier hidden ones, minus the
                    // whitelist and the agent's own packages; for example, installed {a,b,c},
                    // whitelist {a} and previously hidden {d} give {b,c,d}.
                    List<String> appsToHide = AfwUtil.getInstalledApps(ctx, isNonLaunchBlacklisted(ctx));
                    appsToHide.addAll(previouslyHidden);
                    appsToHide.removeAll(policyApps);
                    appsToHide.remove("com.velvivel.mdm.work");
                    appsToHide.remove("com.velvivel.hexnoderemote");
                    appsToHide.remove("com.velvivel.hexnodeassist");
                    // When non-launch apps are not blacklisted, the packages stored as
                    // non-launchable are left visible.
                    if (!isNonLaunchBlacklisted(ctx)) {
                        String nonLaunchable = PreferenceStore.getInstance().getString("AfwNonLaunchableApps", "[]");
                        appsToHide.removeAll(AfwUtil.jsonArrayToList(new JSONArray(nonLaunchable)));
                    }
                    for (String packageName : appsToHide) {
                        // Time zone packages are explicitly unhidden and are not added to the
                        // hidden record.
                        if (packageName.startsWith("com.samsung.android.timezone")) {
                            controller.setApplicationHidden(packageName, false);
                            continue;
                        }
                        controller.setApplicationHidden(packageName, true);
                        hiddenApps.put(packageName);
                    }
                    // policyApps becomes the new hide set, so the unhide loop below only restores
                    // packages hidden before that are not hidden now.
                    policyApps = appsToHide;
                } else {
                    new PreferenceStore(ctx.getApplicationContext()).putString("AfwWhitelistedApps", "[]");
                    // The agent's own packages are never hidden, even when the blacklist names
                    // them.
                    policyApps.remove("com.velvivel.mdm.work");
                    policyApps.remove("com.velvivel.hexnoderemote");
                    policyApps.remove("com.velvivel.hexnodeassist");
                    for (String packageName : policyApps) {
                        controller.setApplicationHidden(packageName, true);
                        hiddenApps.put(packageName);
                    }
                }
                // show again the apps that are no longer restricted
                previouslyHidden.removeAll(policyApps);
                for (String packageName : previouslyHidden) {
                    controller.setApplicationHidden(packageName, false);
                }
                // Records exactly the packages hidden in this run, which the next install reads
                // back as previouslyHidden and remove unhides.
                new PreferenceStore(ctx.getApplicationContext()).putString("AfwHiddenApps", hiddenApps.toString());
            } catch (Exception e) {
                // On any failure, such as unparsable stored JSON, the hides already applied stay
                // in force and the hidden record is not rewritten.
                LogUtil.logError("AfwUtil: applyAppPolicy", e);
            }
        }
    }

    @Override
    public void deletePayload() {
        // Deletes under the fixed blacklist type string together with this payload's identifier.
        super.deletePayloadData("com.velvivel.mdm.blacklist", payloadIdentifier);
    }

    @Override
    public void remove() {

        LogUtil.logDebug("ApplicationsPolicy", "remove");
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        preferenceStore.beginEdit();
        preferenceStore.remove("BlacklistNonLaunchApp");
        preferenceStore.apply();
        // The store clear uses this instance's own type and list, not a fetched copy.
        int type = blacklistType;
        JSONArray array = blacklistApps;

        if (store != null && DeviceCapabilities.isKnoxSupported()) {
            store.clearAppPolicy(type, array);
        }

        if (AfwUtil.isDeviceOrProfileOwner(context)) {
            Context ctx = context;
            String storedHidden = "[]";
            try {
                new PreferenceStore(ctx.getApplicationContext()).putString("AfwWhitelistedApps", "[]");
                Context appContext = ctx.getApplicationContext();
                SharedPreferences prefs = null;
                SharedPreferences protectedPrefs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    protectedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext());
                } else {
                    protectedPrefs = null;
                }
                if (!MdmUtil.isUserLocked(appContext)) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                }
                // The same storage choice as install, so remove reads the record that install
                // wrote.
                if (FeatureFlags.isDeviceProtectedKey("AfwHiddenApps") && protectedPrefs != null) {
                    storedHidden = protectedPrefs.getString("AfwHiddenApps", "[]");
                } else if (prefs != null) {
                    storedHidden = prefs.getString("AfwHiddenApps", "[]");
                }
                JSONArray hiddenApps = new JSONArray(storedHidden);
                DevicePolicyController controller = new DevicePolicyController(ctx);
                // Every recorded package is unhidden; an entry that is not a string throws, and
                // the entries after it stay hidden.
                for (int i = 0; i < hiddenApps.length(); i++) {
                    controller.setApplicationHidden(hiddenApps.getString(i), false);
                }
                // The record is emptied so that a later install does not try to restore these
                // packages again.
                new PreferenceStore(ctx.getApplicationContext()).putString("AfwHiddenApps", new JSONArray().toString());
                LogUtil.logDebug("AfwUtil: clearApplicationPolicy: All blacklisted apps re-enabled");
            } catch (Exception e) {
                LogUtil.logError("AfwUtil: clearApplicationPolicy", e);
            }
        }
        // Runs even when unhiding failed, because the exceptions above are caught.
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);

    }

}
