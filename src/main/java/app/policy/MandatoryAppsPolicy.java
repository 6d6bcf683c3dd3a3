/*
 * Installs and uninstalls the apps that a mandatory-apps profile names. install saves the profile
 * in the preference store and reads its store, enterprise and removed app lists into fields. It
 * installs every store app and each enterprise app not skipped by the downgrade-and-kiosk rule,
 * then uninstalls removed apps whose identifiers are not in either install list. remove cancels
 * pending enterprise downloads at paths from getApkFilePath, clears the stored profile and
 * payload, and uninstalls listed apps flagged "isremovable". getSummary counts the two install
 * lists, which only install fills.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;

import app.devicemanager.AppItem;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MandatoryAppsPolicy extends BasePasscodePolicy {
    public final JSONObject policyPayload;
    public JSONArray storeAppList = new JSONArray();
    public JSONArray enterpriseAppList = new JSONArray();
    public JSONArray removedAppList = new JSONArray();
    /**
     * Gathers identifiers from both install lists so the removed list can be checked against them;
     * install does not clear it, so a second install on the same object keeps earlier entries.
     */
    public final List<String> installedIdentifiers = new ArrayList<>();
    public final Context context = VelvivelApplication.appContext;

    public MandatoryAppsPolicy(JSONObject profileForPolicy) {
        super(profileForPolicy);
        policyPayload = profileForPolicy;
    }

    /**
     * Builds the path as <identifier>_VN_<version>.apk under the EnterpriseApp storage directory,
     * taking the version from versionCode, else version, else versionName, and leaving it out if
     * none exist. For example, identifier "a.b" with versionCode "7" gives "a.b_VN_7.apk".
     */
    public static String getApkFilePath(JSONObject appObj) {
        String filePath ="";
        try {
            String apkDirectory = MdmUtil.getStoragePath("/EnterpriseApp/", "");
            // Apps without an identifier share the prefix "unIdentified_app", so two such apps
            // with the same version map to the same file.
            StringBuilder apkName = new StringBuilder("unIdentified_app");
            if (appObj.has("identifier")) {
                apkName = new StringBuilder(appObj.getString("identifier"));
            }
            apkName.append("_VN_");
            if (appObj.has("versionCode")) {
                apkName.append(appObj.getString("versionCode"));
            }else if (appObj.has("version")){
                apkName.append(appObj.getString("version"));
            }else if (appObj.has("versionName")) {
                apkName.append(appObj.getString("versionName"));
            }
            apkName.append(".apk");
            // Slashes in the identifier or version become underscores so the name cannot add
            // subdirectories. A doubled slash where the directory meets the name is then collapsed
            // into one.
            apkName = new StringBuilder(apkName.toString().replace("/", "_"));
            filePath = (apkDirectory + "/" + apkName).replace("//", "/");
        } catch (Exception exp) {
            Log.d("MandatoryAppsPolicy", "getApkFilePath: exception in getting fileName ", exp);
        }
        return filePath;
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> localResult = new ArrayList<>();
        try {
            localResult.add(new SummaryItem("No of mandatory apps", String.valueOf((enterpriseAppList.length() + storeAppList.length()))));
        } catch (Exception e) {
            LogUtil.logDebug("MandatoryAppsPolicy", "mandatory apps policy getPolicyDetails: ", e.getMessage());
        }
        return localResult;
    }

    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug("MandatoryAppsPolicy", "install: ");
        PreferenceStore.getInstance(context).putString("mandatoryAppsPolicyPayload", policyPayload.toString());
        try {
            // The lists are filled here, so getSummary reports 0 until install has run.
            storeAppList = MdmUtil.getJsonArray(policyPayload, "StoreAppList", new JSONArray());
            enterpriseAppList = MdmUtil.getJsonArray(policyPayload, "EnterpriseAppList", new JSONArray());
            removedAppList = MdmUtil.getJsonArray(policyPayload, "RemovedAppList", new JSONArray());
            for (int i = 0; i < storeAppList.length(); i++) {
                // A missing identifier is recorded as an empty string, so if any listed app lacks
                // one, a removed app without an identifier is also left installed.
                installedIdentifiers.add(MdmUtil.optJsonString(storeAppList.getJSONObject(i), "identifier", ""));
                MdmUtil.installApplication(this.context, storeAppList.getJSONObject(i), null);
            }
            for (int i = 0; i < enterpriseAppList.length(); i++) {
                // The identifier is recorded before the downgrade check, so an enterprise app
                // skipped here is still kept off the uninstall path below.
                installedIdentifiers.add(MdmUtil.optJsonString(enterpriseAppList.getJSONObject(i), "identifier", ""));
                AppItem kioskAppItem = new AppItem(this.context, enterpriseAppList.getJSONObject(i), "-1");
                // When downgrades are enforced and the app is in the kiosk, it is not reinstalled.
                if (MdmUtil.getEnforceAppDowngrade() && MdmUtil.isAppInKiosk(kioskAppItem.identifier)) {
                    LogUtil.logDebug("MandatoryAppsPolicy", "enforceAppDowngrade and in kiosk, skipping...");
                    continue;
                }
                MdmUtil.installApplication(this.context, enterpriseAppList.getJSONObject(i), null);
            }
            // Uninstall removed apps unless they are still part of the policy
            for (int i = 0; i < removedAppList.length(); i++) {
                JSONObject pkg = removedAppList.getJSONObject(i);
                if (!installedIdentifiers.contains(MdmUtil.optJsonString(pkg, "identifier", "")))
                    MdmUtil.uninstallApplication(this.context, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.mdm.android.mandatoryapps", payloadIdentifier);
    }

    @Override
    public void remove() {
        try {
            // getJSONArray and getString throw when "EnterpriseAppList" or an entry's "type" is
            // missing; the catch ends only the download cancelling, and removal continues below.
            JSONArray enterpriseAppList = policyPayload.getJSONArray("EnterpriseAppList");
            for (int i = 0; i < enterpriseAppList.length(); i++) {
                JSONObject appObject = enterpriseAppList.getJSONObject(i);
                String type = appObject.getString("type");
                // Downloads are cancelled only for apps typed "Enterprise" or "3", using the file
                // path getApkFilePath builds from the same app entry.
                if (type.equals("Enterprise") || type.equals("3")) {
                    DownloadService.cancelDownload(getApkFilePath(appObject));
                }
            }
        } catch (JSONException e) {
            Log.e("MandatoryAppsPolicy", "deleteAppIfDownloading: ", e);
        }
        PreferenceStore.getInstance(context).remove("mandatoryAppsPolicyPayload");
        deletePayload();
        try {
            // The lists are read again from the payload rather than from the fields, so removal
            // works even if install never ran on this object.
            JSONArray storeAppList = MdmUtil.getJsonArray(policyPayload, "StoreAppList", new JSONArray());
            JSONArray enterpriseAppList = MdmUtil.getJsonArray(policyPayload, "EnterpriseAppList", new JSONArray());
            for (int i = 0; i < storeAppList.length(); i++) {
                // An app is uninstalled only when "isremovable" is true; a missing flag keeps the
                // app installed.
                if (MdmUtil.getJsonBoolean(storeAppList.getJSONObject(i), "isremovable", false)) {
                    MdmUtil.uninstallApplication(this.context, storeAppList.getJSONObject(i));
                }
            }
            for (int i = 0; i < enterpriseAppList.length(); i++) {
                Log.d("MandatoryAppsPolicy", "removePolicy: " + enterpriseAppList.getJSONObject(i));
                if (MdmUtil.getJsonBoolean(enterpriseAppList.getJSONObject(i), "isremovable", false)) {
                    MdmUtil.uninstallApplication(this.context, enterpriseAppList.getJSONObject(i));
                }
            }
        } catch (JSONException exp) {
            LogUtil.logWarning("MandatoryAppsPolicy", "uninstall exception : ", exp);
        }
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }
}
