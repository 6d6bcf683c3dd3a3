/*
 * Applies a passcode policy payload through DevicePolicyManager, describes it as summary rows, and
 * undoes it. The constructor reads each setting from the payload JSON, with defaults. install
 * pushes the settings to the device admin, using password quality before Android 12 and complexity
 * from Android 12 on, and records the prompt settings in PreferenceStore. remove resets the same
 * limits to zero or none. Both install and remove end with updateCompliance, which records or
 * clears the "passwordNonCompliant" issue and either enables work mode or schedules its disabling.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.uem.androidtv.R;

import app.mdm.core.DeviceCommand;
import app.logging.LogUtil;
import app.util.AfwUtil;
import app.util.ComplianceHolder;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import app.model.SummaryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PasscodePolicy extends BasePasscodePolicy {
    public final Context context;
    public final ComponentName adminComponent;
    /**
     * Password type code from the payload, default 1. Codes 2 to 5 map to alphabetic, numeric,
     * alphanumeric and complex in applyPasswordQuality and getSummary.
     */
    public final int passwordType;
    public final Integer minLength;
    /**
     * Complexity level from 1 to 4, used from Android 12 on. It is taken from the payload when
     * present and otherwise derived by computeComplexity.
     */
    public final Integer minComplexity;
    public final Integer maxFailedAttempts;
    /**
     * Minutes of inactivity before the device locks. A value of 0 sets no limit, and -2 sets the
     * lock timeout to 0 and the screen timeout to its maximum.
     */
    public final Integer maxInactivity;
    public final Integer maxPinAgeDays;
    public final Integer pinHistory;
    public final Integer promptingInterval;
    public final boolean promptEnabled;
    /**
     * The six character-count minimums are read from the payload only for password type 5 and stay
     * null otherwise. This is why applyPasswordQuality reads them only in its type 5 case.
     */
    public Integer minimumLetters;
    public Integer minimumLowerCase;
    public Integer minimumNonLetter;
    public Integer minimumNumeric;
    public Integer minimumSymbols;
    public Integer minimumUpperCase;

    public PasscodePolicy(JSONObject json) {
        super(json);
        context = VelvivelApplication.appContext;

        passwordType = optInt(json, "passwordType", 1);
        minLength = optInt(json, "minLength", 0);
        int complexity;
        // getInt throws when the key is missing or is not a number, and the catch then derives the
        // level instead. For example, type 3 with minLength 6 gives 3.
        try {
            complexity = json.getInt("minPasswordComplexity");
        } catch (JSONException e) {
            complexity = computeComplexity(passwordType, minLength);
        }
        minComplexity = complexity;

        maxFailedAttempts = optInt(json, "maxFailedAttempts", 0);
        maxInactivity = optInt(json, "maxInactivity", 0);
        maxPinAgeDays = optInt(json, "maxPINAgeInDays", 0);
        pinHistory = optInt(json, "pinHistory", 0);
        promptingInterval = optInt(json, "passwordPromptingInterval", 10);
        promptEnabled = optBoolean(json, "passwordPromptEnabled", true);

        if (passwordType == 5) {
            minimumLetters = optInt(json, "minimumLetters", 0);
            minimumLowerCase = optInt(json, "minimumLowerCase", 0);
            minimumNonLetter = optInt(json, "minimumNonLetter", 0);
            minimumNumeric = optInt(json, "minimumNumeric", 0);
            minimumSymbols = optInt(json, "minimumSymbols", 0);
            minimumUpperCase = optInt(json, "minimumUpperCase", 0);
        }

        // The admin receiver component that every DevicePolicyManager call in this class is made
        // for.
        adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
    }

    // Derives the complexity level (2 = low, 3 = medium, 4 = high) from the password type and minimum length
    public static int computeComplexity(int passwordType, int length) {
        // Traced: type 3 with length 4 gives 3, and with length 2 gives 2. Type 2 or 4 with length
        // 6 gives 4, with length 5 or 0 gives 3, and with length 3 gives 2. Type 5 always gives 4.
        switch (passwordType) {
            case 3:
                return length < 4 ? 2 : 3;

            case 5:
                return 4;

            case 2:
            case 4:
                if (length >= 6) return 4;
                return (length == 0 || length >= 4) ? 3 : 2;
        }

        // Type 1 and any unknown type fall through to low.
        return 2;
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> summaryItems = new ArrayList<>();

        // From Android 12 the summary shows the complexity level and leaves out the minimum
        // length. This matches install, which sets complexity instead of quality on those
        // versions.
        boolean atLeastS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        String title = atLeastS ? context.getResources().getString(R.string.key_passcode_complexity) : context.getResources().getString(R.string.key_passcode_type);

        String subTitle;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            switch (minComplexity) {
                case 2:
                    subTitle = "Low";
                    break;
                case 3:
                    subTitle = "Medium";
                    break;
                case 4:
                    subTitle = "High";
                    break;
                // Level 1, and any value other than 2 to 4, is shown as None.
                default:
                    subTitle = "None";
                    break;
            }
        } else {
            switch (passwordType) {
                case 2:
                    subTitle = context.getResources().getString(R.string.key_type_alphabetic);
                    break;
                case 3:
                    subTitle = context.getResources().getString(R.string.key_type_numeric);
                    break;
                case 4:
                    subTitle = context.getResources().getString(R.string.key_type_alphanumeric);
                    break;
                case 5:
                    subTitle = context.getResources().getString(R.string.key_type_complex);
                    break;
                default:
                    subTitle = context.getResources().getString(R.string.key_type_something);
                    break;
            }
        }
        summaryItems.add(new SummaryItem(title, subTitle));

        if (!atLeastS && minLength > 0) {
            title = context.getResources().getString(R.string.key_min_length);
            subTitle = String.valueOf(minLength);
            summaryItems.add(new SummaryItem(title, subTitle));
        }
        // Each following row is added only when its limit is above zero, so unset limits produce
        // no row. A maxInactivity of -2 also produces none.
        if (maxInactivity > 0) {
            title = context.getResources().getString(R.string.key_max_inactivity);
            subTitle = String.valueOf(maxInactivity);
            summaryItems.add(new SummaryItem(title, subTitle));

        }
        if (maxFailedAttempts > 0) {
            title = context.getResources().getString(R.string.key_max_failed_attempts);
            subTitle = String.valueOf(maxFailedAttempts);
            summaryItems.add(new SummaryItem(title, subTitle));

        }

        if (maxPinAgeDays > 0) {
            title = context.getResources().getString(R.string.key_max_pin_age);
            subTitle = String.valueOf(maxPinAgeDays);
            summaryItems.add(new SummaryItem(title, subTitle));
        }
        if (pinHistory > 0) {
            title = context.getResources().getString(R.string.key_pin_history);
            subTitle = String.valueOf(pinHistory);
            summaryItems.add(new SummaryItem(title, subTitle));

        }

        return summaryItems;
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * Deletes by a fixed payload type string rather than by the payloadType field that savePayload
     * uses.
     */
    @Override
    public void deletePayload() {
        super.deletePayloadData("com.apple.mobiledevice.passwordpolicy", payloadIdentifier);
    }

    @Override
    public void install(DeviceCommand dmCommand) {
        LogUtil.logDebug("PasscodePolicy", "Install policy");
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return;

            // Without an active device admin, nothing is changed and updateCompliance is not run.
            if (!dpm.isAdminActive(adminComponent)) return;

            if (MdmUtil.isNougatOrNewer()) {
                try {
                    // For a profile owner, the parent profile instance makes these limits apply to
                    // the device's own lock screen, not only to the work profile. If this step
                    // fails, the original manager is kept.
                    if (dpm.isProfileOwnerApp(context.getPackageName())) {
                        dpm = dpm.getParentProfileInstance(adminComponent);
                    }
                } catch (Exception e) {
                    Log.e("PasscodePolicy", "PasscodePolicy: ", e);
                }
            }

            int currentFailedAttempts = dpm.getCurrentFailedPasswordAttempts();
            int maxAttemptForErase = maxFailedAttempts;

            // Failures already counted are added on top, so the user still gets the full
            // allowance. For example, a limit of 5 with 2 failures recorded sets a wipe threshold
            // of 7, and a preference flag records that the count was offset.
            if (maxFailedAttempts != 0 && currentFailedAttempts != 0) {
                PreferenceStore store = PreferenceStore.getInstance(context);
                store.putBoolean("refreshPasswordFailedAttempt", true);
                maxAttemptForErase = maxFailedAttempts + currentFailedAttempts;
            }

            dpm.setMaximumFailedPasswordsForWipe(adminComponent, maxAttemptForErase);

            // A value of -2 means no lock timeout (0); otherwise minutes become milliseconds, so 5
            // minutes gives 300000.
            long maxTimeToLock = (maxInactivity == -2) ? 0L : maxInactivity * 60 * 1000;
            dpm.setMaximumTimeToLock(adminComponent, maxTimeToLock);

            // For -2 the screen-off timeout is raised to its maximum. For a set limit the timeout
            // is only ever lowered: with a 5 minute limit and a current 10 minute timeout it
            // becomes 5 minutes, while a current 2 minute timeout is kept. If reading the setting
            // fails, the current value is taken as Integer.MAX_VALUE, so the policy value is
            // applied.
            if (maxInactivity == -2) {
                MdmUtil.setScreenOffTimeout(context, Integer.MAX_VALUE);
            } else if (maxInactivity != 0) {
                int policyTimeout = maxInactivity * 60 * 1000;
                int currentTimeout = Integer.MAX_VALUE;

                try {
                    currentTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                } catch (Exception ignore) {

                }

                if (policyTimeout <= currentTimeout) {
                    MdmUtil.setScreenOffTimeout(context, maxInactivity * 60 * 1000);
                }
            }

            // Quality, complexity, expiry and history are set only when hasRequiredAdminAccess
            // holds. The wipe limit and the timeouts above are set either way.
            if (MdmUtil.hasRequiredAdminAccess()) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        applyPasswordQuality(dpm);
                    } else {
                        try {
                            // Any quality already set is reset to unspecified first, so only the
                            // complexity requirement stays in force.
                            if (dpm.getPasswordQuality(adminComponent) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                            }
                        } catch (Exception e) {
                            Log.e("PasscodePolicy", "setPasswordComplexity: ", e);
                        }
                        // Values outside 1 to 4 set no complexity.
                        switch (minComplexity) {
                            case 1:
                                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                                break;
                            case 2:
                                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                                break;
                            case 3:
                                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                                break;
                            case 4:
                                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("PasscodePolicy", "install: ", e);
                }

                // The 24L makes the product a long, so large day counts do not overflow int. For
                // example, 30 days gives 2592000000 ms, while 0 days passes 0 and leaves passwords
                // without expiry.
                long pinExpiryTime = maxPinAgeDays * 24L * 60 * 60 * 1000;
                dpm.setPasswordExpirationTimeout(adminComponent, pinExpiryTime);
                dpm.setPasswordHistoryLength(adminComponent, pinHistory);
            }

            try {
                // Merges into the JSON stored under passwordPromptEnabled, starting from an empty
                // object when none is stored, so any other keys in it are kept.
                JSONObject preference = new JSONObject(PreferenceStore.getInstance(context).getString("passwordPromptEnabled", new JSONObject().toString()));
                preference.put("passcodePolicyPrompt", promptEnabled);
                preference.put("promptingInterval", promptingInterval);
                PreferenceStore.getInstance(context).putString("passwordPromptEnabled", preference.toString());
            } catch (Exception e) {
                Log.e("PasscodePolicy", "install: ", e);
            }

            updateCompliance();
        } catch (Exception e) {
            LogUtil.logError("PasscodePolicy", "Exception in setting passwordpolicy: ", e);
        }
    }

    /**
     * Maps passwordType to a password quality, and type 5 also sets the six character minimums. A
     * type outside 1 to 5 sets no quality but still reaches the minimum-length step below.
     */
    public final void applyPasswordQuality(DevicePolicyManager dpm) {
        Log.d("PasscodePolicy", "setPasswordQuality: ");
        switch (passwordType) {
            case 1:
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                break;
            case 2:
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                break;
            case 3:
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                break;
            case 4:
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                break;
            case 5:
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                dpm.setPasswordMinimumLetters(adminComponent, minimumLetters);
                dpm.setPasswordMinimumLowerCase(adminComponent, minimumLowerCase);
                dpm.setPasswordMinimumNonLetter(adminComponent, minimumNonLetter);
                dpm.setPasswordMinimumNumeric(adminComponent, minimumNumeric);
                dpm.setPasswordMinimumSymbols(adminComponent, minimumSymbols);
                dpm.setPasswordMinimumUpperCase(adminComponent, minimumUpperCase);
                break;
        }
        // From Android 11 (R) on, no minimum length is set for password type 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || passwordType != 1) {
            dpm.setPasswordMinimumLength(adminComponent, minLength);
        }
    }


    @Override
    public void remove() {
        LogUtil.logDebug("PasscodePolicy", "removePolicy: ");
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return;

            // This is the same parent-profile switch as in install, but without its own catch. A
            // failure here therefore ends the whole removal through the outer catch.
            if (MdmUtil.isNougatOrNewer() && dpm.isProfileOwnerApp(context.getPackageName())) {
                dpm = dpm.getParentProfileInstance(adminComponent);
            }

            // Every reset, including the prompt preference, happens only when the admin is active.
            // updateCompliance and deletePayload below run either way.
            if (dpm.isAdminActive(adminComponent)) {
                dpm.setMaximumFailedPasswordsForWipe(adminComponent, 0);
                dpm.setMaximumTimeToLock(adminComponent, 0L);

                if (MdmUtil.hasRequiredAdminAccess()) {
                    dpm.setPasswordExpirationTimeout(adminComponent, 0L);
                    dpm.setPasswordHistoryLength(adminComponent, 0);

                    // Mirrors install: quality is cleared before Android 12, and complexity is set
                    // to none from then on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        clearQuality(dpm);
                    } else {
                        dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                    }
                }

                try {
                    JSONObject json = new JSONObject(PreferenceStore.getInstance(context).getString("passwordPromptEnabled", new JSONObject().toString()));
                    // The prompt is switched off and its interval removed, while any other keys in
                    // the stored JSON are kept.
                    json.put("passcodePolicyPrompt", false);
                    json.remove("promptingInterval");
                    PreferenceStore.getInstance(context).putString("passwordPromptEnabled", json.toString());
                }catch (Exception e){
                    LogUtil.logError("PasscodePolicy", "Exception in removing password prompt", e);
                }
            }

            updateCompliance();
            deletePayload();
        } catch (Exception e) {
            LogUtil.logError("PasscodePolicy", "Exception in remove policy: ", e);
        }
    }

    /**
     * Reads the quality currently set and resets only what that quality could have set, then drops
     * the quality to unspecified.
     */
    public final void clearQuality(DevicePolicyManager dpm) {
        int quality = dpm.getPasswordQuality(adminComponent);

        if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
            dpm.setPasswordMinimumLetters(adminComponent, 0);
            dpm.setPasswordMinimumLowerCase(adminComponent, 0);
            dpm.setPasswordMinimumNonLetter(adminComponent, 0);
            dpm.setPasswordMinimumNumeric(adminComponent, 0);
            dpm.setPasswordMinimumSymbols(adminComponent, 0);
            dpm.setPasswordMinimumUpperCase(adminComponent, 0);
        }

        // Minimum length is reset for numeric and every quality constant above it, so SOMETHING
        // and lower keep their length setting.
        if (quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            dpm.setPasswordMinimumLength(adminComponent, 0);
        }

        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    /**
     * Failures are only logged, so callers never see an exception from the compliance update.
     */
    public final void updateCompliance() {
        try {
            ConfigFetcher configFetcher = new ConfigFetcher();
            if (ComplianceHolder.getInstance().isCompliant(context)) {
                configFetcher.removeComplianceIssue("passwordNonCompliant");
                // When compliant, the issue is cleared and work mode is enabled. Otherwise the
                // issue is recorded and an alarm is set to disable work mode.
                AfwUtil.enableWork(context);
            } else {
                configFetcher.addComplianceIssue("passwordNonCompliant");
                AfwUtil.setAlarmForDisableWork(context);
            }
        } catch (Exception e) {
            LogUtil.logError("PasscodePolicy", "Exception in updatePasswordComliance: ", e);
        }
    }
}
