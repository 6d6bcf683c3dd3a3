/*
 * Applies a system-update policy for a device owner. The constructor reads an update type (0 none,
 * 1 automatic, 2 windowed, 3 postpone) and window start and end strings. install passes these to
 * DevicePolicyManager.setSystemUpdatePolicy through applySystemUpdatePolicy when
 * MdmUtil.isWorkAppDeviceOwner is true. remove sets the type to 0 before that call, which clears
 * the policy, then deletes the payload. getSummary maps the same type to a label.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.mdm.core.DeviceCommand;
import app.logging.LogUtil;
import app.model.SummaryItem;
import app.util.MdmUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsPolicy extends BasePasscodePolicy {

    private static final String TAG = "SettingsPolicy";
    public ComponentName adminComponent;
    public DevicePolicyManager devicePolicyManager;
    /**
     * Rewritten by getSummary; a type outside 0 to 3 matches no case, so the label keeps its
     * previous value.
     */
    public String updateTypeLabel="None";
    public int updateType;
    /**
     * Parsed as "hh:mm" by parseWindowMinutes; the "00" default has no colon, so reading the
     * minutes part throws and the result is 0.
     */
    public String windowStart;
    public String windowEnd;
    public Context context;


    public SettingsPolicy(JSONObject policy) {
        super(policy);
        context = VelvivelApplication.appContext;
        optBoolean(policy, "enforceAppDowngrade", false);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        updateType = optInt(policy,"systemUpdatetype",0);
        windowStart = optString(policy,"winStartTime","00");
        windowEnd = optString(policy,"winEndTime","00");
    }

    @Override
    public List<SummaryItem> getSummary() {

        List<SummaryItem> summary = new ArrayList<>();
        switch (updateType){
            case 0:
                updateTypeLabel = "None";
                break;
            case 1:
                updateTypeLabel = "Automatic";
                break;
            case 2:
                updateTypeLabel = "Windowed";
                break;
            case 3:
                updateTypeLabel = "Postpone";
                break;
        }
        summary.add(new SummaryItem("System Update Type",updateTypeLabel));
        return summary;
    }

    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug(TAG,"install: ");
        if (MdmUtil.isWorkAppDeviceOwner(context)) {
            applySystemUpdatePolicy();
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.settings", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug(TAG,"removePolicy: ");
        if (MdmUtil.isWorkAppDeviceOwner(context)) {
            // Because the field itself changes, a later getSummary on this object shows "None".
            updateType = 0;
            applySystemUpdatePolicy();
        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData,payloadType,payloadIdentifier);
    }


    // converts an "hh:mm" string to minutes since midnight, 0 if it cannot be parsed
    public final int parseWindowMinutes(String timeString) {
        int hrs;
        int mins;
        try {
            String[] time = timeString.split(":");
            // For example, "02:30" gives 2 * 60 + 30 = 150; a null string, a missing colon or a
            // non-number lands in the catch and returns 0.
            hrs = Integer.parseInt(time[0]);
            mins = Integer.parseInt(time[1]);
        } catch (Exception e) {
            Log.e(TAG, "getWindowTime: ", e);
            return 0;
        }
        return (hrs * 60) + mins;
    }

    public final void applySystemUpdatePolicy() {
        // setSystemUpdatePolicy needs API 23, so older devices get no update policy at all.
        if (MdmUtil.isMarshmallowOrNewer()) {
            try {
                switch(updateType){
                    case 0:
                        // A null policy clears any system update policy set before.
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent,null);
                        break;
                    case 1:
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent, SystemUpdatePolicy.createAutomaticInstallPolicy());
                        break;
                    case 2:
                        // The window is passed as minutes since midnight; for example, "01:00" to
                        // "03:00" becomes 60 and 180.
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent,SystemUpdatePolicy.createWindowedInstallPolicy(parseWindowMinutes(windowStart), parseWindowMinutes(windowEnd)));
                        break;
                    case 3:
                        devicePolicyManager.setSystemUpdatePolicy(adminComponent,SystemUpdatePolicy.createPostponeInstallPolicy());
                        break;
                }
            } catch (Exception e) {
                LogUtil.logError(TAG, "setOSUpdate: ",e);
            }
        }
    }

}
