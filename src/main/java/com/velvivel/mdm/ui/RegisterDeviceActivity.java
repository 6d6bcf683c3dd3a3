/*
 * Runs device enrollment and shows its progress. enrollDevice may check Google Play services and,
 * for device or profile owners from API 23, run an auto-grant task. sendEnrollIntent then hands an
 * ENROLL intent carrying a ServiceResultReceiver to the enrollment service, through
 * JobIntentService from API 26. onReceiveResult treats result code 1 as the enrollment reply,
 * storing its settings in PreferenceStore and choosing the next step, and result code 3 as a reply
 * carrying a token that leads to addWorkAccount. The WorkAccountManager callbacks either retry
 * adding the account or move on to proceedAfterEnrollment, which opens the next screen and
 * finishes.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.uem.androidtv.R;

import app.mdm.core.setup.AppSetupHelper;
import app.logging.LogUtil;
import app.mdm.core.ui.BaseActivity;
import app.util.MdmUtil;
import app.util.WorkAccountManager;
import app.util.DevicePolicyController;
import app.util.AfwUtil;
import app.util.EnableAppsThread;
import app.util.PreferenceStore;
import app.mdm.core.ServiceResultReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows progress related to enrollment.
 */
public class RegisterDeviceActivity extends BaseActivity
        implements ServiceResultReceiver.Callback,
        WorkAccountManager.WorkEnvironmentListener, WorkAccountManager.AccountCallback {
    /**
     * These three views switch between the enrolling state (progress shown, Continue hidden) and
     * the failed state (Continue shown) through showEnrolling and showConnectionFailed.
     */
    public TextView statusText;
    public Button btnContinue;
    public ProgressBar progressBar;
    /**
     * Recreated by enrollDevice and requestAfwUserToken with this activity as its callback;
     * sendEnrollIntent puts whichever instance is current into the intent, so it must be assigned
     * before sending.
     */
    public ServiceResultReceiver enrollmentResultReceiver;
    /**
     * The token from the result-code-3 response; null until then, and passed to addWorkAccount.
     */
    public String token = null;
    /**
     * Retry marker for work-account creation, read and set only by onAccountError.
     */
    public int afwState = 0;

    //create an account
    public WorkAccountManager accountCreator = WorkAccountManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);

        btnContinue = findViewById(R.id.btn_continue);
        statusText = findViewById(R.id.enroll_status);
        progressBar = findViewById(R.id.progress_enroll);

        // A device owner not enrolled by any of the three listed routes gets the apps in AfwUtil's
        // disabled list re-enabled on a separate thread.
        if (MdmUtil.isDeviceOwner(this) && !MdmUtil.isQrCodeEnrolment(this)
                && !MdmUtil.isZeroTouchEnrolled((this))
                && !MdmUtil.isKnoxDeviceOwnerEnrollment(this)) {
            ArrayList<String> appsDisabled = (ArrayList<String>) AfwUtil.getDisabledApps(this);
            new EnableAppsThread(this, appsDisabled, true, false).start();
        }
        // These three enrollment types start with the work user token here instead of
        // enrollDevice; once it has been requested, the next visit enrolls. The Continue button
        // still calls enrollDevice.
        if ((MdmUtil.isZeroTouchEnrolled(this)
                || MdmUtil.isKnoxDeviceOwnerEnrollment(this)
                || MdmUtil.isQrCodeEnrolment(this)) && !PreferenceStore.getInstance(this).getBoolean("afwUserRequested", false)) {
            PreferenceStore.getInstance(this).putBoolean("afwUserRequested", true);
            showEnrolling();
            requestAfwUserToken();
        } else {
            enrollDevice();
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enroll device
                enrollDevice();
            }
        });

        setupExtras();
    }

    public void enrollDevice() {

        Log.i("RegisterDeviceActivity", "enroll  device.");
        // The progress state is shown before any check, so each failure path below switches it
        // back with showConnectionFailed.
        showEnrolling();
        PreferenceStore preferenceStore = PreferenceStore
                .getInstance(getApplicationContext());
        // Only pushMode 1 runs the availability check. Any non-zero code stops enrollment with an
        // error; when the error is user-resolvable, a dialog is shown as well.
        int pushService = preferenceStore.getInt("pushMode", 0);
        if (pushService == 1) {
            final GoogleApiAvailability util = GoogleApiAvailability.getInstance();
            boolean isPlayServiceAvailable = true;
            // A code of 0 is ConnectionResult.SUCCESS.
            final int code = util.isGooglePlayServicesAvailable(this);
            if (code != 0) {
                if (util.isUserResolvableError(code)) {
                    Dialog dialog = util.getErrorDialog(this, code,
                            9000);
                    dialog.show();
                } else {
                    Log.i("RegisterDeviceActivity", "This device is not supported.");
                }
                isPlayServiceAvailable = false;
            }

            if (!isPlayServiceAvailable) {

                // The failure path resets state, shows the Continue button for a retry and reports
                // the error; no enroll intent is sent.
                resetState();
                showConnectionFailed();
                showErrorMessage("This device is not supported");
                return;
            }
        }

        //receiver is for event handler
        enrollmentResultReceiver = new ServiceResultReceiver(new Handler());
        // Results from the enrollment service arrive in onReceiveResult through this callback.
        enrollmentResultReceiver.callback = this;

        Log.i("RegisterDeviceActivity", "play  service  active");

        // From API 23, a profile or device owner first runs the auto-grant task, whose
        // onPostExecute sends the enroll intent; other devices send it at once.
        if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                && (MdmUtil.isProfileOwner(this) || MdmUtil.isDeviceOwner(this))) {
            // While AfwUtil.autoGranting is already true, the method returns without starting a
            // task or sending the intent, leaving the enrolling state on screen.
            if (AfwUtil.autoGranting) {
                return;
            }
            AfwUtil.AutoGrantTask task = new AfwUtil.AutoGrantTask(this) {
                @Override
                public void onPostExecute(Void aVoid) {
                    startEnrollment(RegisterDeviceActivity.this);
                }
            };
            task.execute();
        } else {
            sendEnrollIntent();
        }
    }

    /**
     * Static entry point that the anonymous task above uses to reach sendEnrollIntent on the given
     * activity.
     */
    public static void startEnrollment(RegisterDeviceActivity instance) {
        instance.sendEnrollIntent();
    }

    /**
     * Asks the enrollment service for a work user token, but only in the work-profile app and only
     * when the account manager allows adding an account; the answer arrives as result code 3. The
     * account manager's state is set to 1 before sending and back to 0 if sending throws. When
     * either check fails, nothing is sent and no callback follows.
     */
    public void requestAfwUserToken() {
        if (MdmUtil.isWorkProfileApp(this) && accountCreator.canSafelyAddAccount()) {
            accountCreator.state = 1;

            try {
                enrollmentResultReceiver = new ServiceResultReceiver(new Handler());
                enrollmentResultReceiver.callback = this;
                Intent intent = new Intent("com.velvivel.mdm.GET_AFW_USER");
                intent.putExtra("receiver", enrollmentResultReceiver);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Uses the same job id as sendEnrollIntent, so both kinds of work go to the
                    // same job service.
                    JobIntentService.enqueueWork(this, EnrollmentJobService.class,
                            927541, intent);
                } else {
                    intent.setClass(this, EnrollmentService.class);
                    this.startService(intent);
                }
            } catch (Exception e) {
                accountCreator.state = 0;
                Log.e("RegisterDeviceActivity", "getAfwUserToken: ", e);
            }
        }
    }

    //navigation
    public void proceedAfterEnrollment() {
        // Default next screen; the three routes listed below replace it with receiver class 3 and
        // skip the sync and setup steps that the other enrollments run.
        Class navigateClass = MdmUtil.getDefaultReceiverClass();

        Toast.makeText(getApplicationContext(), R.string.enroll_success, Toast.LENGTH_SHORT).show();
        if (AfwUtil.isPersonalAfwType(this)) {
            AfwUtil.refreshAndroidId(this);
        }

        if (MdmUtil.isZeroTouchEnrolled(this)
                || MdmUtil.isKnoxDeviceOwnerEnrollment(this)
                || MdmUtil.isQrCodeEnrolment(this)) {
            navigateClass = MdmUtil.getReceiverClass(3);
        } else {

            MdmUtil.syncDevice();
            MdmUtil.updateAutoSyncState(this);
            AppSetupHelper.completeSetup(getApplicationContext());

        }

        Intent intent = new Intent(this, navigateClass);
        startActivity(intent);
        // Finishing removes this screen, so pressing back from the next one does not return to
        // enrollment.
        finish();
    }

    /**
     * Failed state: the Continue button becomes visible and calls enrollDevice again when pressed.
     */
    public final void showConnectionFailed() {

        statusText.setText(R.string.server_connection_failed);

        int color = getResources().getColor(R.color.primary);

        statusText.setTextColor(color);

        btnContinue.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public final void showEnrolling() {
        // Continue is hidden while enrolling, so a second enrollment cannot be started
        // mid-request.
        clearStatus();

        statusText.setText("Enrolling...");
        int color = getResources().getColor(R.color.monsoon);
        statusText.setTextColor(color);

        btnContinue.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty so the back key cannot leave the screen during enrollment.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Reads enrollmentResultReceiver, which enrollDevice assigns before both of its paths here.
     * From API 26 the work goes through JobIntentService, because background service starts are
     * restricted there; older versions start the service directly with an explicit class.
     */
    public final void sendEnrollIntent() {
        Intent intent = new Intent("com.velvivel.mdm.ENROLL");
        intent.putExtra("receiver", enrollmentResultReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent);
        } else {
            intent.setClass(this, EnrollmentService.class);
            this.startService(intent);
        }
    }

    public void addWorkAccount() {
        // Account changes are allowed while the work account is added. onAccountAdded sets the
        // restriction back from isModifyAccount, as does a throw, after which enrollment goes on.
        // If adding is skipped, the restriction stays as set here.
        MdmUtil.setAccountModificationRestriction(true, this);

        WorkAccountManager mAccountCreator = WorkAccountManager.getInstance();
        // When the account manager refuses, the method logs its state and returns; no callback
        // follows and proceedAfterEnrollment is not called.
        if (!mAccountCreator.canSafelyAddAccount()) {
            LogUtil.logDebug("RegisterDeviceActivity",  new StringBuilder("Not adding work account. " +
                    "Account creator returned status ")
                    .append(mAccountCreator.state)
                    .toString());
            return;
        }

        try {
            // This activity serves as both the environment listener and the account callback, so
            // the outcome arrives in one of the callback methods below.
            mAccountCreator.addWorkAccount(getApplicationContext(), token, this, this);
        } catch (Exception e) {
            LogUtil.logError("RegisterDeviceActivity", e);
            MdmUtil.setAccountModificationRestriction(MdmUtil.isModifyAccount(this), this);
            proceedAfterEnrollment();
        }
    }

    /**
     * Shows an error dialog with clickable links; OK opens the account screen.
     */
    public final void showLinkedErrorDialog(String input){
        try {
            SpannableString message = new SpannableString(input);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the text into clickable spans.
            Linkify.addLinks(message, Linkify.ALL);
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);
            AlertDialog dialog = new AlertDialog.Builder(ctw)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                            startActivity(intent);
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
            ((TextView) dialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }
    }

    //CallBack
    @Override
    public void onAccountAdded(Account account) {

        MdmUtil.setAccountModificationRestriction(MdmUtil.isModifyAccount(this), this);

        // Records that the work account is configured and refreshes the Android ID before moving
        // on.
        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        preferenceStore.putBoolean("afwAccountConfigured", true);

        Toast.makeText(this, "Work account created", Toast.LENGTH_LONG).show();
        AfwUtil.refreshAndroidId(this);
        proceedAfterEnrollment();
    }

    @Override
    public void onAccountError(WorkAccountAddedCallback.Error error) {
        // Allows one retry: with afwState 0, the first error sets it to 1 and calls addWorkAccount
        // again; a second error finds 1 and proceeds without the account.
        if (afwState == 1) {
            proceedAfterEnrollment();
        } else {
            afwState = 1;
            addWorkAccount();
        }
        Log.d("RegisterDeviceActivity", new StringBuilder("Failed to create work account")
                .append(error.toString())
                .toString());
    }

    @Override
    public boolean shouldProceed() {
        // Personal types skip account creation: the method proceeds at once and returns false.
        // Other types get a notice and a return of true.
        if (AfwUtil.isPersonalAfwType(this)) {
            proceedAfterEnrollment();
            return false;
        } else {
            Toast.makeText(this, "Creating a work account", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onSetupError(WorkingEnvironmentCallback.Error error) {
        // An unsupported work environment does not block enrollment; the flow continues without
        // the account.
        Toast.makeText(this, "Work account not supported", Toast.LENGTH_LONG).show();
        Log.d("RegisterDeviceActivity", "Work account not "
                + "supported"
                + error.toString());
        proceedAfterEnrollment();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.d("RegisterDeviceActivity", "result recieved");
        // statusCode is read for every result code but used only for codes 1 and 3; code 0 is only
        // logged and other codes are ignored.
        int statusCode = resultData.getInt("statusCode");
        switch (resultCode) {
            case 0:
                Log.d("RegisterDeviceActivity", "Service is running");
                break;
            case 1: {
                Log.d("RegisterDeviceActivity", "Service is finished");
                // Only 200 is parsed; 500 and 502 get their own messages, and any other status
                // leaves the screen as it is.
                if (statusCode == 200) {


                    try {
                        statusText.setText("Authenticating...");
                        Log.d("RegisterDeviceActivity", " service finished1 ");
                        PreferenceStore appPreferenceStore = PreferenceStore.getInstance(getApplicationContext());
                        // The puts that follow belong to one edit that apply() completes further
                        // down; an exception before apply() jumps to the outer catch, which shows
                        // the failed state instead.
                        appPreferenceStore.beginEdit();
                        JSONObject json = new JSONObject(resultData.getString("response"));


                        // A missing Status or DeviceId makes getString throw a JSONException,
                        // handled by the outer catch. A Status other than Acknowledge or Error
                        // changes nothing after the Authenticating text.
                        String status = json.getString("Status");

                        if (status.equals("Acknowledge")) {
                            Log.d("RegisterDeviceActivity", " service finished33");

                            appPreferenceStore.putBoolean("Enrolled", true);
                            appPreferenceStore.putInt("directBootVersion", 1);
                            appPreferenceStore.putString("DeviceId", json.getString("DeviceId"));
                            if (MdmUtil.optJsonString(json, "UDID", null) != null) {
                                appPreferenceStore.putString("UDID", MdmUtil.optJsonString(json, "UDID", MdmUtil.getUdid(getApplicationContext())));
                            }
                            // A missing KioskPasscode, Elm or KioskSettings key throws and skips
                            // whatever follows it in this block; the exception is swallowed and
                            // enrollment goes on.
                            try {
                                appPreferenceStore.putString("mdmGlobalPassword", json
                                        .getString("KioskPasscode"));
                                if (json.has("enableDataSaving")) {
                                    MdmUtil
                                            .setDataSaving(json.optBoolean("enableDataSaving", false));
                                }
                                appPreferenceStore
                                        .putString("elmKey", json.getString("Elm"));
                                appPreferenceStore.putString("kpeKey", MdmUtil.optJsonString(json, "Kpe", null));
                                JSONObject kioskSettings = json.getJSONObject("KioskSettings");
                                if (kioskSettings != null) {
                                    boolean isForceClassicMode = MdmUtil.getJsonBoolean(kioskSettings,
                                            "enforceKnoxLauncher",
                                            Boolean.FALSE);
                                    appPreferenceStore.putBoolean("enforceKnoxLauncher", isForceClassicMode);
                                }

                            } catch (Exception e) {
                            }

                            appPreferenceStore.putBoolean("isAutoSyncConfigured", MdmUtil.getJsonBoolean(json, "autoSyncEnabled", Boolean.TRUE));
                            // autoSyncTime is taken as minutes, defaulting to 1: a value of 15
                            // gives 1000 * 60 * 15 = 900000 ms. Because syncTime is a long, the
                            // product is computed in long.
                            long syncTime = MdmUtil.getJsonInt(json, "autoSyncTime", 1);
                            CommunicationService.syncIntervalMillis = 1000 * 60 * syncTime;
                            PreferenceStore.getInstance().putInt("isAutoSyncTime", (int) syncTime);

                            appPreferenceStore.putLong("enrolledTime", System.currentTimeMillis());
                            appPreferenceStore.putLong("lsatReported", System.currentTimeMillis());
                            // Log retention defaults to 14 and the minimum log level to 3 when
                            // their keys are absent.
                            appPreferenceStore.putInt("logStoringTime", MdmUtil.getJsonInt(json, "retainlogsperiod", 14));
                            LogUtil.setGlobalMinimumLogLevel(MdmUtil.getJsonInt(json, "loglevelforhexnodeapp", 3));
                            boolean isKnoxExcluded = MdmUtil.getJsonBoolean(json, "isKnoxExcluded", Boolean.FALSE);
                            appPreferenceStore.putBoolean("isKnoxExcluded", isKnoxExcluded);
                            try {
                                JSONObject jsonKioskLockDownSettings = json.getJSONObject("KioskLockDown");
                                if (jsonKioskLockDownSettings != null) {
                                    appPreferenceStore
                                            .putString("globalLockDownSettings",
                                                    jsonKioskLockDownSettings.toString());
                                }
                            } catch (Exception e) {
                                Log.d("RegisterDeviceActivity", "KioskLockDown Exception ", e);
                            }

                            appPreferenceStore.apply();
                            // For the work package only, the initial compliance policies run, and
                            // a device owner also blocks its own uninstall.
                            if (getPackageName().equals("com.velvivel.mdm.work")) {
                                DevicePolicyController devicePolicyController = new DevicePolicyController(this);
                                devicePolicyController.enforceInitialWorkCompliance();
                                devicePolicyController.runDeviceCompliance();
                                if (MdmUtil.isDeviceOwner(this)) {
                                    devicePolicyController.setUninstallBlocked
                                            (getPackageName(), true);
                                }
                            }

                            // There are three outcomes. A work-package, non-personal enrollment
                            // whose reply sets setupAfwUser requests the token and continues in
                            // result code 3. Any other work-package enrollment adds the work
                            // account directly. Every other package goes straight to the next
                            // screen.
                            if (MdmUtil.getJsonBoolean(json, "setupAfwUser", Boolean.FALSE)
                                    && (getPackageName().equals("com.velvivel.mdm.work"))
                                    && !AfwUtil.isPersonalAfwType(this)) {
                                requestAfwUserToken();
                            } else {
                                if (getPackageName().equals("com.velvivel.mdm.work")) {
                                    addWorkAccount();
                                } else {
                                    proceedAfterEnrollment();
                                }
                            }
                        } else if (status.equals("Error")) {
                            showConnectionFailed();

                            // ErrorCode falls back to -1 when it is missing or cannot be read as
                            // an int.
                            int errorCode = -1;
                            try {
                                errorCode = json.getInt("ErrorCode");
                            } catch (Exception e) {
                                errorCode = -1;
                            }
                            resetState();
                            // Codes 1010, 1014 and 1016 on a personal type show the linked dialog,
                            // whose OK opens AccountActivity. On other types they fall through to
                            // the plain error message, as every other code does; for example, 1014
                            // on a non-personal type reaches default.
                            switch (errorCode) {
                                case 1010:
                                case 1014:
                                case 1016:
                                    if (AfwUtil.isPersonalAfwType(this)) {
                                        showLinkedErrorDialog(getErrorMessage(errorCode));
                                        break;
                                    }
                                default:
                                    showErrorMessage(getErrorMessage(errorCode));
                            }


                        }
                    } catch (Exception e) {
                        showConnectionFailed();
                        Log.e("RegisterDeviceActivity", "onReceiveResult: ", e);
                    }
                } else if (statusCode == 500) {
                    showConnectionFailed();
                    showErrorMessage("Connection error");
                } else if (statusCode == 502) {
                    showConnectionFailed();
                    showErrorMessage("Connection timed out");
                }
                break;
            }
            case 3: {
                // A 200 reply with Status Acknowledge stores the token, sets the account manager's
                // state to 2 and adds the work account. Any other status, a parse failure or a
                // non-200 code sets the state to 0 and proceeds without a work account.
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(resultData.getString("response"));
                        String status = json.getString("Status");
                        if (status.equals("Acknowledge")) {
                            accountCreator.state = 2;
                            token = json.getString("token");
                            statusText.setText("Setting up Android for Work...");
                            addWorkAccount();
                        } else {
                            accountCreator.state = 0;
                            Toast.makeText(this, "Work user token creation failed", Toast.LENGTH_LONG).show();
                            proceedAfterEnrollment();
                        }
                    } catch (Exception e) {
                        accountCreator.state = 0;
                        Log.e("RegisterDeviceActivity", "onReceiveResult: ", e);
                        proceedAfterEnrollment();
                    }
                } else {
                    accountCreator.state = 0;
                    proceedAfterEnrollment();
                }
                break;
            }
        }
    }
}
