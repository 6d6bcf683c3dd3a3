package app.policy;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the payloads stored by PayloadPolicy.savePayloadData() in pref "Policies"
 * ({identifier:{payloadType:payload}}) and keeps the set of open compliance issues.
 */
public class ConfigFetcher {

    private static final String TAG = "ConfigFetcher";

    /**
     * The stored payload of this type under this identifier, or null when none is stored.
     */
    public JSONObject fetchPolicy(String payloadIdentifier, String payloadType) {
        JSONObject policies = readPolicies();
        JSONObject payloads = policies.optJSONObject(payloadIdentifier);
        return payloads == null ? null : payloads.optJSONObject(payloadType);
    }

    /**
     * Drops the stored payload; an identifier left without payloads is dropped too.
     */
    public void removePayloadData(String payloadIdentifier, String payloadType) {
        JSONObject policies = readPolicies();
        JSONObject payloads = policies.optJSONObject(payloadIdentifier);
        if (payloads == null) {
            return;
        }
        payloads.remove(payloadType);
        if (payloads.length() == 0) {
            policies.remove(payloadIdentifier);
        }
        PreferenceStore.getInstance(VelvivelApplication.appContext).putString("Policies", policies.toString());
    }

    /**
     * A flag of the restriction payload stored under the common identifier, or def when no
     * restriction payload carries it.
     */
    public boolean getBoolean(String key, boolean def) {
        JSONObject restriction = fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.restriction");
        return restriction == null ? def : restriction.optBoolean(key, def);
    }

    public void addComplianceIssue(String issue) {
        JSONArray issues = readComplianceIssues();
        for (int i = 0; i < issues.length(); i++) {
            if (issue.equals(issues.optString(i))) {
                return;
            }
        }
        issues.put(issue);
        saveComplianceIssues(issues);
    }

    public void removeComplianceIssue(String issue) {
        JSONArray issues = readComplianceIssues();
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < issues.length(); i++) {
            if (!issue.equals(issues.optString(i))) {
                remaining.put(issues.optString(i));
            }
        }
        if (remaining.length() != issues.length()) {
            saveComplianceIssues(remaining);
        }
    }

    /** The stored pref "Policies"; an empty object when it is missing or not JSON. */
    public JSONObject readPolicies() {
        try {
            String policies = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("Policies", null);
            if (policies != null) {
                return new JSONObject(policies);
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "readPolicies: ", e);
        }
        return new JSONObject();
    }

    private JSONArray readComplianceIssues() {
        try {
            return new JSONArray(PreferenceStore.getInstance(VelvivelApplication.appContext).getString("complianceIssues", "[]"));
        } catch (Exception e) {
            LogUtil.logError(TAG, "readComplianceIssues: ", e);
            return new JSONArray();
        }
    }

    private void saveComplianceIssues(JSONArray issues) {
        PreferenceStore.getInstance(VelvivelApplication.appContext).putString("complianceIssues", issues.toString());
    }

    /**
     * A setting of the restriction payload stored under the common identifier as a string, "" when
     * it is not set.
     */
    public String getConfigValue(String key) {
        JSONObject restriction = fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.restriction");
        return restriction == null ? "" : restriction.optString(key, "");
    }
}
