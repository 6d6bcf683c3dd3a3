/*
 * Abstract base for payload policies. The constructor takes the common header fields from the
 * payload JSON, and the opt helpers read typed values, falling back to a default on any error.
 * Saved payloads live in one JSON object under "Policies" in PreferenceStore, keyed first by
 * payload identifier and then by payload type. Subclasses supply the summary, install, remove,
 * save and delete behaviour.
 */
package app.policy;

import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.util.PreferenceStore;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PayloadPolicy {

    public String payloadIdentifier;
    public String payloadType;
    public JSONObject payloadData;

    public PayloadPolicy() {
    }

    /**
     * Only the type, the identifier and the raw payload are kept in fields, and a missing header
     * field becomes "".
     */
    public PayloadPolicy(JSONObject payload) {
        payloadType = optString(payload, "PayloadType", "");
        optString(payload, "PayloadDisplayName", "");
        optString(payload, "PayloadDescription", "");
        payloadIdentifier = optString(payload, "PayloadIdentifier", "");
        optString(payload, "PayloadOrganization", "");
        optString(payload, "PayloadVersion", "");
        optString(payload, "PayloadUUID", "");
        payloadData = payload;

    }

    /**
     * Each helper catches any exception, including a null payload, and returns the default; for
     * example, optInt sees "7" coerced to 7 by JSONObject, while "abc" yields defval.
     */
    public JSONArray optJsonArray(JSONObject payload, String key, JSONArray defval) {
        try {
            return payload.getJSONArray(key);
        } catch (Exception e) {
            return defval;
        }
    }

    public Boolean optBoolean(JSONObject payload, String key, Boolean defval) {
        try {
            return payload.getBoolean(key);
        } catch (Exception e) {
            return defval;
        }
    }

    public int optInt(JSONObject payload, String key, int defval) {
        try {
            return payload.getInt(key);
        } catch (Exception e) {
            return defval;
        }
    }

    /**
     * JSONObject.get throws for a missing key, so a missing key reaches the catch and returns
     * defval.
     */
    public String optString(JSONObject payload, String key, String defval) {
        try {
            if (payload.get(key) != null)
                return payload.getString(key);
        } catch (Exception e) {
            return defval;
        }
        return defval;
    }

    /**
     * Returns the payload types saved under this identifier; the list is empty when nothing is
     * stored, the JSON is unparsable, or the identifier is absent.
     */
    public ArrayList<String> getPolicyKeys() {
        String identifier = payloadIdentifier;
        JSONObject policyInfo = null;
        ArrayList<String> policyKeys = new ArrayList<>();

        try {
            String policiesResponse = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("Policies",
                    null);
            if (policiesResponse != null) {
                policyInfo = new JSONObject(policiesResponse);
            }
        } catch (Exception e) {
            Log.e("PolicyDataManager", "getPolicyInfo: ", e);
        }

        try {
            if (policyInfo != null) {

                Iterator<String> keysObject = policyInfo.getJSONObject(identifier).keys();
                while (keysObject.hasNext()) {
                    policyKeys.add(keysObject.next());
                }
            }
        } catch (Exception e) {
        }
        return policyKeys;
    }

    /**
     * Read-modify-write of the whole "Policies" object; if the stored text cannot be parsed in the
     * first read, a fresh object replaces everything that was stored.
     */
    public void savePayloadData(JSONObject payload, String payloadType, String payloadIdentifier) {

        try {

            JSONObject policyinfo = null;
            try {
                String policiesResponse = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("Policies",
                        null);
                if (policiesResponse != null) {
                    policyinfo = new JSONObject(policiesResponse);
                }
            } catch (Exception e) {
                Log.e("PolicyDataManager", "getPolicyInfo: ", e);
            }
            JSONObject policies = new JSONObject();

            if (policyinfo != null) {
                try {
                    String policiesResponse = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("Policies", null);
                    if (policiesResponse != null)
                        policies = new JSONObject(policiesResponse);
                    else
                        policies = null;
                } catch (Exception e) {
                    Log.e("PolicyDataManager", "getPolicyInfo: ", e);
                    policies = null;
                }

            }

            JSONObject payloadObject = null;
            try {
                // A missing identifier throws here and is ignored, so payloadObject stays null.
                payloadObject = policies.getJSONObject(payloadIdentifier);
            } catch (Exception e) {
            }

            // A new identifier gets its own inner object, and saving a type that already exists
            // replaces it; for example, saving typeB under id1 turns {"id1":{"typeA":...}} into
            // {"id1":{"typeA":...,"typeB":...}}.
            if (payloadObject == null) {
                payloadObject = new JSONObject();
            }
            payloadObject.put(payloadType, payload);
            policies.put(payloadIdentifier, payloadObject);
            PreferenceStore.getInstance(VelvivelApplication.appContext).putString("Policies",
                    policies.toString());
        } catch (Exception e) {
            // Any failure, including a null policies object from a failed second parse, is logged
            // and the stored value is left untouched.
            Log.e("PolicyDataManager", "savePayloadData: ", e);
        }
        LogUtil.logDebug("ConfigProfile: savePayloadData: payloadType: payloadIdentifier:", payloadType, payloadIdentifier);


    }

    public void deletePayloadData(String payloadType, String payloadIdentifier) {

        // Removal is delegated to ConfigFetcher, with the identifier passed first and the type
        // second.
        ConfigFetcher store = new ConfigFetcher();
        store.removePayloadData(payloadIdentifier, payloadType);
        LogUtil.logDebug("ConfigProfile: removePayloadData: payloadType: payloadIdentifier", payloadType, payloadIdentifier);

    }

    public abstract List<SummaryItem> getSummary();

    public abstract void install(DeviceCommand deviceCommand);

    public abstract void deletePayload();

    /**
     * The subclasses' remove implementations end by calling deletePayload.
     */
    public abstract void remove();

    public abstract void savePayload();

}
