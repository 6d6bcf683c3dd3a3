/*
 * Applies a log level and a log retention period from the payload's "applogsettings" object. The
 * period goes into PreferenceStore under "logStoringTime" and the level goes to LogUtil. remove
 * clears both preference keys, resets the policy level to -1 and deletes the stored payload.
 */
package app.policy;

import android.util.Log;

import app.logging.LogUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppLoggingPolicy extends BasePasscodePolicy {
    public final int logLevel;
    public final int retainPeriod;

    public AppLoggingPolicy(JSONObject payload) {
        super(payload);
        JSONObject applogsettingsObject;
        // A missing "applogsettings" object becomes an empty one, so both reads below fall back to
        // their defaults, level 2 and period 14.
        applogsettingsObject = MdmUtil.getJsonObject(payload, "applogsettings", new JSONObject());
        this.logLevel = MdmUtil.getJsonInt(applogsettingsObject, "loglevel", 2);
        this.retainPeriod = MdmUtil.getJsonInt(applogsettingsObject, "retainperiod", 14);
        Log.d("AppLoggingPolicy", "AppLoggingPolicy: ");
    }

    @Override
    public List<SummaryItem> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        PreferenceStore.getInstance().putInt("logStoringTime", this.retainPeriod);
        LogUtil.setPolicyMinimumLogLevel(this.logLevel);
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.applogsettings", payloadIdentifier);
    }

    @Override
    public void remove() {
        PreferenceStore.getInstance().remove("logStoringTime");
        PreferenceStore.getInstance().remove("MinimumLogLevelPolicy");
        // -1 is the value passed to LogUtil when the policy goes away, paired with removing the
        // stored level key above.
        LogUtil.setPolicyMinimumLogLevel(-1);
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }
}
