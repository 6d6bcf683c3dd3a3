/*
 * Stores a kiosk profile's lock-down settings as a JSON string in the preference store under
 * "policyLockDownSettings" on install. remove deletes that key and then the saved payload. The
 * class applies nothing itself and returns an empty summary.
 */
package app.policy;

import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;

public class KioskLockDownPolicy extends BasePasscodePolicy {
    public Context context = VelvivelApplication.appContext;
    public JSONObject lockDownSettings;

    public KioskLockDownPolicy(JSONObject lockDownSettings) {
        super(lockDownSettings);
        this.lockDownSettings = lockDownSettings;
    }

    @Override
    public List<SummaryItem> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand command) {
        Log.d("KioskLockDownPolicy", "install: ");
        // The whole profile object is stored, not a single sub-key, so whatever reads this
        // preference gets every field the profile carried.
        PreferenceStore.getInstance(context).putString("policyLockDownSettings", lockDownSettings.toString());
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.lockdown", payloadIdentifier);
    }

    @Override
    public void remove() {
        Log.d("KioskLockDownPolicy", "removePolicy: ");
        PreferenceStore.getInstance(context).remove("policyLockDownSettings");
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }
}
