/*
 * Parses one server command from its JSON form, checks its RequestType against two fixed sets of
 * accepted names, and carries the outcome until a reply is built. The constructor fills in the
 * UUID, the type and CommandData, or it records an error code. Handlers then attach responseData,
 * remarks or a status. buildResponse and getRemarksArray turn that state into the JSON sent back.
 * Names in INFO_REQUESTS count as queries for isQuery, while names in SUPPORTED_COMMANDS are
 * accepted but are not queries.
 */
package app.mdm.core;

import android.util.Log;

import app.mdm.core.policy.PayloadRemark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCommand {
    public String commandUuid;
    public String requestType;
    /**
     * Stays null when the type is unknown or missing, because CommandData is read only for
     * accepted types.
     */
    public JSONObject commandData = null;
    /**
     * When non-null, buildResponse nests it under a key equal to requestType.
     */
    public JSONObject responseData = null;
    // 1 = acknowledged, 2 = error
    public int status = 1;
    /**
     * -1 means no code has been set; buildResponse emits the code only when status is not 1.
     */
    public int errorCode = -1;
    public List<PayloadRemark> remarks;

    /**
     * The constructor overwrites this with the raw command as its first step.
     */
    public JSONObject request = new JSONObject();

    /**
     * Accepted action names; lookups are exact and case-sensitive, so "deviceLock" would not match
     * "DeviceLock".
     */
    public static final Set<String> SUPPORTED_COMMANDS = new HashSet<>();
    /**
     * Accepted query names; membership here is what makes isQuery return true.
     */
    public static final Set<String> INFO_REQUESTS = new HashSet<>();

    static {
        SUPPORTED_COMMANDS.add("DeviceLock");
        SUPPORTED_COMMANDS.add("ClearPasscode");
        SUPPORTED_COMMANDS.add("InstallPolicy");
        SUPPORTED_COMMANDS.add("RemovePolicy");
        SUPPORTED_COMMANDS.add("InstallApplication");
        SUPPORTED_COMMANDS.add("SystemBugReport");

        SUPPORTED_COMMANDS.add("uploadAppLogs");
        SUPPORTED_COMMANDS.add("RemoveApplication");

        SUPPORTED_COMMANDS.add("upgradeFirmware");
        SUPPORTED_COMMANDS.add("EraseDevice");
        SUPPORTED_COMMANDS.add("createnewworkaccount");
        SUPPORTED_COMMANDS.add("DisEnroll");
        SUPPORTED_COMMANDS.add("Settings");
        SUPPORTED_COMMANDS.add("KioskEnable");
        SUPPORTED_COMMANDS.add("KioskExit");

        SUPPORTED_COMMANDS.add("RestartDevice");

        SUPPORTED_COMMANDS.add("wipeAppData");

        SUPPORTED_COMMANDS.add("RemoteControl");

        SUPPORTED_COMMANDS.add("contactPushing");

        SUPPORTED_COMMANDS.add("enableKioskLockDown");

        SUPPORTED_COMMANDS.add("ShutDownDevice");

        SUPPORTED_COMMANDS.add("AndroidId");
        SUPPORTED_COMMANDS.add("registerGcm");
        SUPPORTED_COMMANDS.add("rootCheckMethod");

        SUPPORTED_COMMANDS.add("executeScript");
        SUPPORTED_COMMANDS.add("PlayLostModeSound");

        SUPPORTED_COMMANDS.add("DataRestriction");
        SUPPORTED_COMMANDS.add("setApplicationHidden");
        SUPPORTED_COMMANDS.add("ChangeRingtone");
        SUPPORTED_COMMANDS.add("ActionFileManager");
        SUPPORTED_COMMANDS.add("AppInstantOpen");
        SUPPORTED_COMMANDS.add("SetPassword");
        SUPPORTED_COMMANDS.add("updateapiKey");
        SUPPORTED_COMMANDS.add("androidQuickScan");
        SUPPORTED_COMMANDS.add("LocationInfo");


        INFO_REQUESTS.add("DeviceInfo");
        INFO_REQUESTS.add("NetworkInfo");
        INFO_REQUESTS.add("SecurityInfo");
        INFO_REQUESTS.add("InstalledApplicationList");
        INFO_REQUESTS.add("Restrictions");
        INFO_REQUESTS.add("AdvancedRestrictions");
        INFO_REQUESTS.add("ProfileList");
        INFO_REQUESTS.add("ManagedApplicationList");
        INFO_REQUESTS.add("KioskInfo");
        INFO_REQUESTS.add("BlockedPackageInfo");
        INFO_REQUESTS.add("dataUsageReport");
        INFO_REQUESTS.add("DataRestrictionInfo");
        INFO_REQUESTS.add("ScreenSaverInfo");
        INFO_REQUESTS.add("DigitalSignageInfo");
        INFO_REQUESTS.add("upgradeKnoxLicense");

    }

    public DeviceCommand(JSONObject rawCommand) {
        remarks = new ArrayList<>();
        try {
            this.request = rawCommand;
            // isNull is true both for a missing key and for a JSON null, and either case gives
            // error 1002.
            if (!rawCommand.isNull("RequestType")) {
                // Any JSON failure in this block, such as a missing CommandUUID or a CommandData
                // that is not an object, is caught below and ends construction with only the
                // fields set so far.
                this.commandUuid = rawCommand.getString("CommandUUID");
                String extractedRequestType = rawCommand.getString("RequestType");
                Boolean isCommandSupported = false;
                // Example: RequestType "Foo" matches neither set, so requestType becomes
                // "Unknown", status becomes 2, errorCode becomes 1001, and commandData stays null.
                if (SUPPORTED_COMMANDS.contains(extractedRequestType) || INFO_REQUESTS.contains(extractedRequestType)) {
                    this.requestType = extractedRequestType;
                    isCommandSupported = true;
                } else {
                    this.requestType = "Unknown";
                    setError(1001);
                }

                if (isCommandSupported.equals(true)) {
                    this.commandData = rawCommand.getJSONObject("CommandData");
                }
            } else {
                this.requestType = "Unknown";
                this.setError(1002);
            }
        } catch (Exception e) {
        }
    }

    public void addRemark(PayloadRemark remark) {
        this.remarks.add(remark);
    }

    public JSONObject getCommandData() {
        return commandData;
    }

    /**
     * Status is "Acknowledged" only when status is exactly 1; any other value gives "Error" plus
     * ErrorCode. Example: a DeviceInfo query with responseData set and no error gives
     * {"CommandUUID":…, "Status":"Acknowledged", "DeviceInfo":{…}}. A null commandUuid leaves that
     * key out, because JSONObject.put removes a key when given null.
     */
    public JSONObject buildResponse() {
        JSONObject action = new JSONObject();
        try {
            action.put("CommandUUID", commandUuid);
            if (status == 1) {
                action.put("Status", "Acknowledged");
            } else {
                action.put("Status", "Error");
                action.put("ErrorCode", errorCode);
            }
            if (this.responseData != null) {
                action.put(requestType, responseData);
            }
        } catch (Exception e) {
            Log.e("Action", "getActionResponse: ", e);
        }
        return action;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getCommandUuid() {
        return commandUuid;
    }

    /**
     * Remarks with id 0 are skipped; each other remark becomes an object with payloadType, remark
     * and remarkId, in list order.
     */
    public JSONArray getRemarksArray() {
        JSONArray remarksArray = new JSONArray();
        try {
            for (PayloadRemark remark : remarks) {
                if (remark.getRemarkId() != 0) {
                    JSONObject remarkObject = new JSONObject();
                    remarkObject.put("payloadType", remark.getPayloadType());
                    remarkObject.put("remark", remark.getRemark());
                    remarkObject.put("remarkId", remark.getRemarkId());
                    remarksArray.put(remarkObject);
                }
            }
        } catch (JSONException e) {
        }
        return remarksArray;
    }

    /**
     * An "Unknown" or null requestType returns false, because neither value is in INFO_REQUESTS.
     */
    public Boolean isQuery() {
        if (INFO_REQUESTS.contains(requestType)) {
            return true;
        }
        return false;
    }

    public void setCommandData(JSONObject commandData) {
        this.commandData = commandData;
    }

    public void setResponseData(JSONObject responseData) {
        this.responseData = responseData;
    }

    /**
     * Setting 1 after setError makes the reply acknowledged again; errorCode keeps its old value
     * but is no longer emitted.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Always forces status 2, so buildResponse reports Error with this code.
     */
    public void setError(int errorCode) {
        this.errorCode = errorCode;
        this.status = 2;
    }
}
