/*
 * Enforces work-profile passcode rules through DevicePolicyManager and shows them as summary rows.
 * The constructor reads the limits from the payload; it takes minimum complexity from the payload
 * or derives it from type and length. On Android 12 and later install sets a complexity level;
 * before that it sets quality, character minimums and minimum length. Both paths set the wipe
 * threshold, lock timeout, expiry and history. remove resets these to zero or unspecified and
 * stores a disable-work flag with a one-hour delay. Both end by re-checking compliance, which adds
 * or clears the password compliance issue and then either schedules disabling work or enables it.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.uem.androidtv.R;

import app.model.SummaryItem;
import app.mdm.core.DeviceCommand;
import app.util.AfwUtil;
import app.util.ComplianceHolder;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPasscodePolicy extends BasePasscodePolicy {


    /**
     * On Android 12 and later the first row shows complexity, where 2, 3 and 4 map to Low, Medium
     * and High and any other value, 1 included, shows None. Before that it shows the type label,
     * where unknown types fall back to the same label as type 1.
     */
    @Override
    public List<SummaryItem> getSummary() {

        List<SummaryItem> summaryList = new ArrayList<>();

        // Depends only on the SDK level, not on the payload: true on Android 12 (S) and later.
        boolean isPasswordComplexityConfigured = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        String key = context.getResources().getString(isPasswordComplexityConfigured ? R.string.key_passcode_complexity : R.string.key_passcode_type);

        String val;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            switch (minComplexity) {
                case 2:
                    val = "Low";
                    break;
                case 3:
                    val = "Medium";
                    break;
                case 4:
                    val = "High";
                    break;
                default:
                    val = "None";
            }
        }else{
            switch (passwordType) {
                case 1:
                    val = context.getResources().getString(R.string.key_type_something);
                    break;
                case 2:
                    val = context.getResources().getString(R.string.key_type_alphabetic);
                    break;
                case 3:
                    val = context.getResources().getString(R.string.key_type_numeric);
                    break;
                case 4:
                    val = context.getResources().getString(R.string.key_type_alphanumeric);
                    break;
                case 5:
                    val = context.getResources().getString(R.string.key_type_complex);
                    break;
                default:
                    val = context.getResources().getString(R.string.key_type_something);
            }
        }

        summaryList.add(new SummaryItem(key, val));

        // Minimum length is shown only below Android 12, matching install, which applies it only
        // in the quality path.
        if (!isPasswordComplexityConfigured && this.minLength > 0) {
            key = context.getResources().getString(R.string.key_min_length);
            val = String.valueOf(this.minLength);
            summaryList.add(new SummaryItem(key, val));
        }


        // Only positive values get a row, so 0 and the -2 inactivity value that install handles
        // are not shown.
        if (this.maxInactivity > 0) {
            key = context.getResources().getString(R.string.key_max_inactivity);
            val = String.valueOf(this.maxInactivity);
            summaryList.add(new SummaryItem(key, val));
        }

        if (this.maxFailedAttempts > 0) {
            key = context.getResources().getString(R.string.key_max_failed_attempts);
            val = String.valueOf(this.maxFailedAttempts);
            summaryList.add(new SummaryItem(key, val));
        }

        if (this.maxPinAgeDays > 0) {
            key = context.getResources().getString(R.string.key_max_pin_age);
            val = String.valueOf(this.maxPinAgeDays);
            summaryList.add(new SummaryItem(key, val));
        }

        if (this.pinHistory > 0) {
            key = context.getResources().getString(R.string.key_pin_history);
            val = String.valueOf(this.pinHistory);
            summaryList.add(new SummaryItem(key, val));
        }

        return summaryList;
    }

    public final Context context;
    public final Integer minLength;
    /**
     * Level 1 to 4 as used by install's complexity switch; other values make install set no
     * complexity.
     */
    public final Integer minComplexity;
    /**
     * In minutes; install converts it to milliseconds and maps -2 to 0.
     */
    public final Integer maxInactivity;
    public final Integer pinHistory;
    public Integer minLetters;
    public Integer minLowerCase;
    public Integer minNonLetter;
    public Integer minNumeric;
    public Integer minSymbols;
    public Integer minUpperCase;
    /**
     * 1 to 5 select a quality level in install; defaults to 1.
     */
    public final int passwordType;
    public final Integer maxFailedAttempts;
    public final Integer maxPinAgeDays;
    public final ComponentName adminComponent;
    public final DevicePolicyManager devicePolicyManager;


    public WorkPasscodePolicy(JSONObject policyObject){
        super(policyObject);

        this.context = VelvivelApplication.appContext;

        // Defaults: type 1, and every numeric limit 0.
        this.passwordType = optInt(policyObject, "passwordType", 1);
        this.minLength = optInt(policyObject, "minLength", 0);
        this.maxFailedAttempts = optInt(policyObject, "maxFailedAttempts", 0);
        this.maxInactivity = optInt(policyObject, "maxInactivity", 0);
        this.maxPinAgeDays = optInt(policyObject, "maxPINAgeInDays", 0);
        this.pinHistory = optInt(policyObject, "pinHistory", 0);


        int complexity;
        try {
            // getInt throws when the key is missing or not numeric, and either case falls back to
            // computeComplexity on type and minimum length.
            complexity = policyObject.getInt("minPasswordComplexity");
        }catch(JSONException e){
            complexity = PasscodePolicy.computeComplexity(passwordType, minLength);
        }

        this.minComplexity = complexity;



        // Character minimums are read only for type 5 and stay null otherwise. install uses them
        // only in its type-5 branch.
        if (this.passwordType == 5) {

            this.minLetters = optInt(policyObject, "minimumLetters", 0);
            this.minLowerCase = optInt(policyObject, "minimumLowerCase", 0);
            this.minNonLetter = optInt(policyObject, "minimumNonLetter", 0);
            this.minNumeric = optInt(policyObject, "minimumNumeric", 0);
            this.minSymbols = optInt(policyObject, "minimumSymbols", 0);
            this.minUpperCase = optInt(policyObject, "minimumUpperCase", 0);
        }

        this.adminComponent = new ComponentName(this.context,
                VelvivelDeviceAdminReceiver.class);
        this.devicePolicyManager = (DevicePolicyManager)this.context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
    }


    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug("WorkPasscodePolicy", "Install  policy");

        // All three must hold; otherwise install changes nothing and does not re-check compliance.
        if (MdmUtil.isNougatOrNewer()
                && MdmUtil.isProfileOwner(context)
                && devicePolicyManager.isAdminActive(adminComponent)) {
            Log.d("WorkPasscodePolicy", "Inside install passcode: Admin active");

            // Wipe threshold of 0 by default. The lock timeout below turns minutes into
            // milliseconds, so 5 gives 300000, and -2 gives 0.
            devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, maxFailedAttempts);

            // set auto lock
            devicePolicyManager.setMaximumTimeToLock(adminComponent, maxInactivity == -2 ? 0L : maxInactivity * 60 * 1000L);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Any earlier quality is reset to unspecified before a complexity is set, so
                    // only the complexity level applies. A failure here is logged and the
                    // complexity is still set.
                    if (devicePolicyManager.getPasswordQuality(adminComponent) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    }
                }catch (Exception e){
                    Log.e("WorkPasscodePolicy", "setPasswordComplexity: ", e);
                }

                // Values outside 1 to 4 leave the current complexity as it is.
                switch (minComplexity) {
                    case 2:
                        devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                        break;
                    case 3:
                        devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                        break;
                    case 4:
                        devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
                        break;
                    case 1:
                        devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                }
            } else {
                // Types 1 to 5 map to quality levels and other types set no quality. Only type 5
                // also sets the six character minimums, which are read only for that type.
                switch (passwordType) {
                    case 1:
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                        break;
                    case 2:
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                        break;
                    case 3:
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                        break;
                    case 4:
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        break;
                    case 5:
                        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                        devicePolicyManager.setPasswordMinimumLetters(adminComponent, minLetters);
                        devicePolicyManager.setPasswordMinimumLowerCase(adminComponent, minLowerCase);
                        devicePolicyManager.setPasswordMinimumNonLetter(adminComponent, minNonLetter);
                        devicePolicyManager.setPasswordMinimumNumeric(adminComponent, minNumeric);
                        devicePolicyManager.setPasswordMinimumSymbols(adminComponent, minSymbols);
                        devicePolicyManager.setPasswordMinimumUpperCase(adminComponent, minUpperCase);
                        break;
                }

                // Minimum length applies to every type below Android 11 (R); from Android 11 on it
                // applies only when the type is not 1.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || this.passwordType != 1) {
                    devicePolicyManager.setPasswordMinimumLength(adminComponent, this.minLength);
                }
            }



            // Days to milliseconds: 30 days gives 30*24*60*60 = 2,592,000 as int, then widens to
            // long at 1000L, giving 2,592,000,000. The default of 0 gives 0.
            long pinExpiry = maxPinAgeDays * 24 * 60 * 60 * 1000L;

            devicePolicyManager.setPasswordExpirationTimeout(adminComponent, pinExpiry);
            devicePolicyManager.setPasswordHistoryLength(adminComponent, this.pinHistory);

            // Compliance is re-checked only after every rule has been set.
            updateComplianceState();
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.apple.mobiledevice.workpasswordpolicy",payloadIdentifier);
    }

    @Override
    public void remove() {

        LogUtil.logDebug("WorkPasscodePolicy", "removePolicy: ");


        // Needs Nougat and profile ownership but, unlike install, not an active admin. The payload
        // is deleted in every case.
        if (MdmUtil.isNougatOrNewer()
                && MdmUtil.isProfileOwner(context)) {

            try {
                // A failure is logged and the remaining resets below still run.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                }else{
                    clearPasswordRequirements(devicePolicyManager);
                }
            }catch (Exception e){
                LogUtil.logError("WorkPasscodePolicy", "removePolicy: ", e);
            }

            devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, 0);
            devicePolicyManager.setMaximumTimeToLock(adminComponent, 0);
            devicePolicyManager.setPasswordExpirationTimeout(adminComponent, 0L);
            devicePolicyManager.setPasswordHistoryLength(adminComponent, 0);

            // setting the disable work flag
            PreferenceStore.getInstance(context).putBoolean("AfDisableWork",true);

            // the below idle time is set in millis
            int timeToDisable= 60*60*1000;
            // 60*60*1000 stores 3,600,000 ms, one hour.
            PreferenceStore.getInstance(context).putInt("AfTimeToDisable",timeToDisable);

            updateComplianceState();

        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType,payloadIdentifier);
    }


    /**
     * Asks ComplianceHolder whether the password is non-compliant. If so it adds the
     * passwordNonCompliant issue and sets the disable-work alarm; if not it removes the issue and
     * enables work.
     */
    public void updateComplianceState() {

        ConfigFetcher cf = new ConfigFetcher();

        if (ComplianceHolder.getInstance().isPasswordNonCompliant(context)) {
            cf.addComplianceIssue("passwordNonCompliant");
            AfwUtil.setAlarmForDisableWork(context);
        } else {
            cf.removeComplianceIssue("passwordNonCompliant");
            AfwUtil.enableWork(context);
        }
    }

    /**
     * The current quality decides which minimums are zeroed. COMPLEX clears the six character
     * minimums and then falls through to zero the minimum length, which the other listed qualities
     * also zero. Qualities not listed, such as SOMETHING or UNSPECIFIED, reset neither. The
     * quality always ends unspecified.
     */
    public final void clearPasswordRequirements(DevicePolicyManager dpm) {
        switch (dpm.getPasswordQuality(adminComponent)) {

            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                dpm.setPasswordMinimumLetters(adminComponent, 0);
                dpm.setPasswordMinimumLowerCase(adminComponent, 0);
                dpm.setPasswordMinimumNonLetter(adminComponent, 0);
                dpm.setPasswordMinimumNumeric(adminComponent, 0);
                dpm.setPasswordMinimumSymbols(adminComponent, 0);
                dpm.setPasswordMinimumUpperCase(adminComponent, 0);
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            case DevicePolicyManager.PASSWORD_QUALITY_MANAGED:
                dpm.setPasswordMinimumLength(adminComponent, 0);
        }
        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }
}
