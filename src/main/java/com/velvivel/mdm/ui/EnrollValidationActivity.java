/*
 * Runs the enrollment sign-in screen. It reads which sign-in methods the server allows, from the
 * launching intent or from the stored "initialServerResponse", and shows either a menu of those
 * methods or the credentials form directly. Each method (credentials, Google ID token, Azure AD
 * token, or the username-and-browser okta flow) builds enrollment parameters and hands them to a
 * background enrollment service; replies come back through onReceiveResult, keyed by result code.
 * The okta flow leaves the app for a browser and re-enters onCreate with state and code query
 * parameters, which are checked against the state the server issued earlier. The static loginStep,
 * domainIds and the server fields are shared across these paths so the screen can be rebuilt after
 * a configuration change.
 */
package com.velvivel.mdm.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.BundleCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.uem.androidtv.R;

import app.logging.ErrorLogger;
import app.mdm.core.ServiceResultReceiver;
import app.mdm.core.ui.BaseActivity;
import app.mdm.core.ui.DomainFocusListener;
import app.mdm.core.ui.EnrollClickListener;
import app.mdm.core.ui.FormUtil;
import app.util.AfwUtil;
import app.util.DevicePolicyController;
import app.util.FeatureFlags;
import app.util.KmeUriParser;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import core.device.ConnectivityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ServiceResultReceiver callback: every request sent from here creates a fresh
 * receiver and points its callback at this instance, so all service replies arrive in
 * onReceiveResult.
 */
public class EnrollValidationActivity extends BaseActivity implements ServiceResultReceiver.Callback {
    private static final String TAG = "LoginActivityValidation";
    /**
     * Kept parallel to the domain spinner's adapter: entry i is the id of spinner position i. Both
     * spinner setup methods clear and refill it, and the send methods read it with
     * getSelectedItemPosition, so the two lists must always be filled together and in the same
     * order.
     */
    public ArrayList<Integer> domainIds = new ArrayList<>();
    /**
     * Holds -1 until a request is sent; it then takes the id at the selected spinner position, and
     * -1 also marks the prompt row added for the okta domain list.
     */
    public int selectedDomainId = -1;
    public TextView domainText;
    /**
     * Makes the spinner listener ignore the first selection callback, such as the one that follows
     * setting up the spinner, so only later selection changes clear the password.
     * onConfigurationChanged sets it back to false before rebuilding the views.
     */
    public Boolean domainSelectionSeen = Boolean.FALSE;
    /**
     * True while the username-only form is showing; the IME Done handler in showUsernameLoginForm
     * only starts loginForOkta while this is set.
     */
    public Boolean usernameFlow = false;
    public GoogleSignInClient googleSignInClient;
    public AuthenticationContext authContext;
    /**
     * The initial server response holding the auth flags, hexString, the Azure ids and
     * domain_list; showCredentialsForm rebuilds the domain spinner from it each time.
     */
    public JSONObject serverResponse;
    /**
     * The last okta reply with status "203", kept so onConfigurationChanged can rebuild the domain
     * list for loginStep 5.
     */
    public JSONObject oktaResponse;

    //UI REFS
    public LinearLayout hexAuthLayout;
    /**
     * Bound to R.id.auth_menu_layout in bindViews; the local variable of the same name declared
     * there is a different, short-lived reference.
     */
    public LinearLayout authMenuLayout;
    public RelativeLayout hexAuthButton;
    public RelativeLayout googleAuthButton;
    public RelativeLayout microsoftAuthButton;
    public RelativeLayout oktaAuthButton;
    public Button enrollButton;
    public TextInputLayout passwordLayout;


    /**
     * domainPicker and domainSpinner are both bound to R.id.domainSpinner, so they reference the
     * same view; the same holds for domainText and domainLabel, and for passwordLayout and
     * passwordInputLayout.
     */
    public Spinner domainPicker;
    public EditText emailText;
    public EditText passwordText;
    public TextInputLayout userInputLayout;
    public TextInputLayout passwordInputLayout;

    public Spinner domainSpinner;
    public TextView domainLabel;

    /**
     * These defaults hold until onCreate reads the server flags, which it only does when no state
     * query parameter came in; each flag read from the server then defaults to false when the key
     * is missing.
     */
    public boolean hasGoogleAuth = false;
    public boolean hasHexAuth = true;
    public boolean hasAzureAuth = false;
    public boolean hasOktaAuth = false;

    /**
     * True while a sign-in form has replaced the method menu; onBackPressed uses it to return to
     * the menu instead of leaving the screen.
     */
    public boolean inAuthForm = false;

    /**
     * oktaState comes from the redirect's query; serverState is the value the server issued and
     * that was saved under "oktaserverstate". The two must be equal before oktaCode is sent on.
     */
    public String oktaState;
    public String serverState;
    public String oktaCode;
    /**
     * Passed to requestIdToken when the Google sign-in client is built, so it must be set before
     * initGoogleSignIn runs.
     */
    public String hexString = "";
    private static final int RC_SIGN_IN = 9001;
    /**
     * Records the visible step: 0 for the menu, 1 for the credentials form, 2 for Google, 3 for
     * Azure, 4 for the username form and 5 for the username form with a domain list. Because it is
     * static, it outlives any single instance. onConfigurationChanged uses it to decide what to
     * rebuild and which entries to carry over.
     */
    public static int loginStep = 0;
    /**
     * Set from the "server" extra or MdmUtil.getMdmServer() on a normal launch. After the browser
     * redirect it is read back from "TemporaryUrlStoredForOkta", which openAuthBrowser saved
     * before leaving.
     */
    public String serverUrl;
    /**
     * Replaced with a new receiver on every request, so only the receiver from the latest send is
     * referenced here.
     */
    public ServiceResultReceiver  resultReceiver;
    /**
     * azureId is passed to acquireToken as both the resource and the client id; azureUri is the
     * redirect URI.
     */
    public String azureId = "";
    public String azureUri = "";

    /**
     * Must run after every setContentView: onConfigurationChanged inflates a fresh layout, and
     * without rebinding the fields would still reference views from the old one.
     */
    public void bindViews() {
        passwordLayout = findViewById(R.id.textInputPassword);
        domainText = findViewById(R.id.domainText);
        domainPicker = findViewById(R.id.domainSpinner);
        authMenuLayout = findViewById(R.id.auth_menu_layout);
        hexAuthLayout = findViewById(R.id.hex_auth_layout);

        domainSpinner = findViewById(R.id.domainSpinner);
        domainLabel = findViewById(R.id.domainText);

        userInputLayout = findViewById(R.id.textInputUser);
        passwordInputLayout = findViewById(R.id.textInputPassword);

        LinearLayout authMenuLayout = findViewById(R.id.authGrid);
        enrollButton = findViewById(R.id.btn_enroll_validation);
        hexAuthButton = findViewById(R.id.authButtonVelvivel);
        googleAuthButton = findViewById(R.id.authButtonGoogle);
        microsoftAuthButton = findViewById(R.id.authButtonMicrosoft);
        oktaAuthButton = findViewById(R.id.authButtonOkta);
        emailText = findViewById(R.id.email_Text);
        passwordText = findViewById(R.id.password_Text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_validation);
        // A device that is already enrolled has no use for this screen, so the activity is
        // finished.
        if (MdmUtil.isEnrolled(getApplicationContext())) {
            finish();
        }
        bindViews();
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The data URI is null on a normal launch, and a non-hierarchical URI makes
                // getQueryParameter throw; both cases are caught and leave oktaState null, which
                // selects the normal path.
                Uri data = getIntent().getData();
                SharedPreferences preferences;
                try {
                    oktaState = data.getQueryParameter("state");
                } catch (Exception e) {
                    oktaState = null;
                }

                // Clearing the data on the stored intent means a later getIntent() carries no
                // state, so the redirect processing is not repeated for the same code.
                if (oktaState != null) {
                    //Reset intent data to avoid doing this processing again
                    Intent oktaIntent = getIntent();
                    oktaIntent.setData(null);
                    setIntent(oktaIntent);

                    showProgress("Validating", true);
                    oktaCode = data.getQueryParameter("code");
                    if (oktaCode != null) {
                        inAuthForm = false;
                        // Device-protected storage (API 24 and up) can be read before the user
                        // unlocks. The default preferences are only opened when the user is not
                        // locked. Either one may be null here.
                        Context  encryptedContext = this.getApplicationContext();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            preferences = PreferenceManager
                                    .getDefaultSharedPreferences(encryptedContext.createDeviceProtectedStorageContext());
                        } else {
                            preferences = null;
                        }
                        SharedPreferences defaultPreference = null;
                        if (!MdmUtil.isUserLocked(encryptedContext)) {
                            defaultPreference = PreferenceManager
                                    .getDefaultSharedPreferences(encryptedContext);
                        }

                        // Each key is read from device-protected storage when FeatureFlags marks
                        // it device-protected and that store exists; otherwise it is read from the
                        // default preferences; failing both, it is "". For example, on a device
                        // below API 24, preferences is null, so the default preferences are used.
                        serverState = FeatureFlags.isDeviceProtectedKey("oktaserverstate") && preferences != null ?
                                preferences.getString("oktaserverstate", "") :
                                defaultPreference != null ? defaultPreference.getString("oktaserverstate"
                                        ,"") :"";
                        serverUrl = FeatureFlags.isDeviceProtectedKey("TemporaryUrlStoredForOkta") && preferences !=
                                null ? preferences.getString("TemporaryUrlStoredForOkta", "") :
                                defaultPreference != null ?defaultPreference
                                        .getString("TemporaryUrlStoredForOkta",""):"";
                        Log.d(TAG, "onCreate: "+serverUrl);
                        // If nothing was saved, serverState is "" and cannot equal the non-null
                        // oktaState, so a missing or stale saved state ends in the unknown-error
                        // message instead of a send.
                        if (serverState.equals(oktaState)) {
                            usernameFlow = true;
                            // Step 4 hides the password field, so a configuration change during
                            // the send rebuilds the username-only form.
                            loginStep = 4;
                            passwordLayout.setVisibility(View.GONE);
                            sendOktaCodeToServer();
                        } else {
                            hideProgress();
                            Log.d(TAG, "onCreate: security error");
                            showErrorMessage(getResources().getString(com.velvivel.uem.androidtv.R.string.enroll_unknown_error));
                            enrollButton.setEnabled(true);
                        }
                    } else {
                        hideProgress();
                        showErrorMessage(
                                getResources().getString(com.velvivel.uem.androidtv.R.string.enroll_unknown_error));
                        enrollButton.setEnabled(true);
                    }
                } else {
                    // Normal launch: the server and its response come from the launcher's extras;
                    // when "responseObject" is absent, both come from the stored server address
                    // and the stored initial response.
                    usernameFlow =false;
                    emailText.setText("");
                    serverUrl = intent.getStringExtra("server");
                    String mEnrolledServerResponseString = intent.getStringExtra("responseObject");
                    if (mEnrolledServerResponseString == null) {
                        serverUrl = MdmUtil.getMdmServer();
                        mEnrolledServerResponseString = PreferenceStore.getInstance(getApplicationContext())
                                .getString("initialServerResponse",null);
                    }
                    serverResponse = new JSONObject(mEnrolledServerResponseString);
                    // Each flag defaults to false when the response lacks its key, including
                    // hasHexAuth, which is otherwise true by default.
                    hasGoogleAuth = MdmUtil.getJsonBoolean(serverResponse, "hasGoogleAuth", false);
                    hasHexAuth = MdmUtil.getJsonBoolean(serverResponse, "hasHexAuth", false);
                    hasAzureAuth = MdmUtil.getJsonBoolean(serverResponse, "hasAzureAuth", false);
                    hasOktaAuth = MdmUtil.getJsonBoolean(serverResponse, "hasOktaAuth", false);
                    hexString = MdmUtil.optJsonString(serverResponse, "hexString", "");
                    azureId = MdmUtil.optJsonString(serverResponse, "hexAzureId", "");
                    azureUri = MdmUtil.optJsonString(serverResponse, "hexAzureUri", "");
                    // When domain_list is empty, this leaves domainIds empty, which makes
                    // sendAuthToServer omit domain_id.
                    configureDomainSpinner(serverResponse);
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
            }

        }
        // Runs after hexString has been read above, because the Google options capture it when
        // they are built.
        initGoogleSignIn();
        this.updateAuthMenuVisibility();

        // Click listener for the enroll button.
        enrollButton.setOnClickListener(new EnrollClickListener(this));

        // Focus listener for the domain picker.
        domainPicker.setOnFocusChangeListener(new DomainFocusListener(this));

        showBackButton();
        this.updateAuthMenuVisibility();
        bindButtonListeners();
        // Runs last so a stored user name overrides the emailText.setText("") done on the normal
        // path.
        prefillEmail();
    }

    /**
     * Fills the domain spinner from "domain_list", which is parsed from a JSON string and not read
     * as an array. domainIds is cleared first, so an empty list returns with domainIds empty and
     * the spinner left as it was. A missing key yields "", which fails to parse; the exception is
     * logged and domainIds stays empty.
     */
    public void configureDomainSpinner(JSONObject responseObject) {
        try {
            domainIds.clear();
            // Id of the domain to preselect; 0 when the key is missing.
            int selectedDomain = MdmUtil.getJsonInt(responseObject, "domain_selected", 0);
            String domains_list = MdmUtil.optJsonString(responseObject, "domain_list", "");
            JSONArray domainArray = new JSONArray(domains_list);
            if (domainArray.length() == 0) {
                return;
            }
            domainLabel.setVisibility(View.VISIBLE);
            domainSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            android.R.id.text1) {
                        // Only the collapsed spinner view is recolored; drop-down rows keep the
                        // default look, since getDropDownView is not overridden.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView spinnerText = (TextView) super.getView(position, convertView, parent);
                            spinnerText.setTextColor(getResources().getColor(com.velvivel.uem.androidtv.R.color.light_gray));
                            return spinnerText;
                        }
                    };
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(spinnerArrayAdapter);
            int selected = 0;
            for (int i = 0; i < domainArray.length(); i++) {
                // The preselected position is the last index whose id matches, or 0 when none
                // does. For ids [4, 9] and domain_selected 9, selected becomes 1.
                if (selectedDomain == domainArray.getJSONObject(i).getInt("id")) {
                    selected = i;
                }
                // Adding the id and the name in the same iteration keeps domainIds[i] aligned with
                // adapter position i.
                domainIds.add(domainArray.getJSONObject(i).getInt("id"));
                String domainName = MdmUtil.optJsonString(domainArray.getJSONObject(i), "domain_name", "");
                int domainType = MdmUtil.getJsonInt(domainArray.getJSONObject(i), "domain_type", 0);
                String domainTypeString = "";
                // Appends a label by type, so "corp" with domain_type 1 becomes "corp(AD)"; any
                // other type gets no suffix.
                switch (domainType) {
                    case 1:
                        domainTypeString = "(AD)";
                        break;
                    case 2:
                        domainTypeString = "(GSuite)";
                        break;
                    case 3:
                        domainTypeString = "(Azure AD)";
                        break;
                }
                domainName +=domainTypeString;
                spinnerArrayAdapter.add(domainName);
            }
            spinnerArrayAdapter.notifyDataSetChanged();
            domainSpinner.setSelection(selected);
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The first callback only marks the spinner as seen; every later change clears
                    // the password, since it may not match the newly picked domain.
                    if (domainSelectionSeen) {
                        passwordText.setText("");
                    }
                    domainSelectionSeen = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    if (domainSelectionSeen) {
                        passwordText.setText("");
                    }
                    domainSelectionSeen = true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "set domains exception:");
        }
    }

    @Override
    public void onResume() {
        prefillEmail();
        if (MdmUtil.isEnrolled(getApplicationContext())) {
            finish();
        }
        super.onResume();

    }

    //get service status
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        int statusCode;
        switch (resultCode) {
            case 0:
                Log.d(TAG, "Service is running");
                break;

            case 1:

                Log.d(TAG, "Service is finished in EnrollValidationActivity");
                statusCode = resultData.getInt("statusCode");
                Log.d(TAG, "onReceiveResult:  oktaserverresponse2 " + resultData.toString());
                if (statusCode == 200) {
                    try {
                        JSONObject serverResponse = new JSONObject(resultData.getString("response"));
                        MdmUtil.setBatteryOptimization(EnrollValidationActivity.this, serverResponse);
                        String status = serverResponse.getString("Status");
                        // On "Acknowledge", the details are saved first, and then the next screen
                        // is chosen. The first branch needs three things together: AfwEnabled
                        // true, no device ownership, and this exact package name. That branch also
                        // stores "afw" as true before launching.
                        if (status.equals("Acknowledge")) {
                            Log
                                    .d(TAG, "inside Acknowledge ");
                            usernameFlow = false;
                            MdmUtil baseUtil = new MdmUtil(EnrollValidationActivity.this);
                            baseUtil.saveEnrolledDetails(serverResponse);
                            if (MdmUtil.getJsonBoolean(serverResponse, "AfwEnabled", false) && !MdmUtil
                                    .isDeviceOwner(EnrollValidationActivity.this) && getPackageName()
                                    .equals("com.velvivel.mdm.work")) {
                                PreferenceStore preferences = new PreferenceStore(getApplicationContext());
                                preferences.putBoolean("afw", true);
                                Class<?> receiverClass = MdmUtil.getReceiverClass(10);
                                launchAndFinish(receiverClass);

                            } else {
                                Class<?> receiverClass = MdmUtil.getDefaultReceiverClass();
                                launchAndFinish(receiverClass);
                            }
                        } else if (status.equals("Error")) {
                            // ErrorCode is optional; when it is absent, -1 is passed to
                            // getErrorMessage.
                            int errorCode = -1;
                            try {
                                errorCode = serverResponse.getInt("ErrorCode");
                            } catch (Exception e) {
                                //do nothing
                            }
                            hideProgress();
                            showErrorMessage(getErrorMessage(errorCode));
                            enrollButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }
                } else if (statusCode == 500) {
                    hideProgress();
                    showErrorMessage("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    hideProgress();
                    showErrorMessage("Certificate error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 502) {
                    hideProgress();
                    showErrorMessage("Connection timed out");
                    enrollButton.setEnabled(true);
                }
                break;
            // Unlike code 1, an "Acknowledge" here also saves the auto-enroll details and the
            // isKnoxExcluded flag. When the work package name matches, compliance and permission
            // steps run before the next screen. In the device-owner branch, KmeUriParser takes
            // over and the method returns without launching or finishing.
            case 4:
                statusCode = resultData.getInt("statusCode");
                if (statusCode == 200) {
                    try {
                        JSONObject serverResponse = new JSONObject(resultData.getString("response"));
                        MdmUtil.setBatteryOptimization(EnrollValidationActivity.this,serverResponse);
                        String status = serverResponse.getString("Status");
                        if (status.equals("Acknowledge")) {
                            Log.d(TAG, "inside Acknowledge ");
                            usernameFlow = false;
                            MdmUtil baseUtil = new MdmUtil(EnrollValidationActivity.this);
                            baseUtil.saveEnrolledDetails(serverResponse);
                            baseUtil.saveAutoEnrollDetails(serverResponse);
                            hideProgress();
                            PreferenceStore.getInstance().putBoolean("isKnoxExcluded", MdmUtil.getJsonBoolean(serverResponse, "isKnoxExcluded", false));
                            if (getPackageName().equals("com.velvivel.mdm.work")) {
                                DevicePolicyController policyController = new DevicePolicyController(
                                        EnrollValidationActivity.this);
                                policyController.enforceInitialWorkCompliance();
                                policyController.runDeviceCompliance();
                                AfwUtil.autoGrantPermissions(EnrollValidationActivity.this);
                            } else if (MdmUtil.isWorkAppDeviceOwner(EnrollValidationActivity.this) || MdmUtil.isKnoxDeviceOwnerEnrollment(EnrollValidationActivity.this)) {
                                KmeUriParser.getInstance().process(EnrollValidationActivity.this);
                                return;
                            }
                            Class<?> receiverClass;
                            // The next screen depends on whether AfwUtil reports a personal AFW
                            // type.
                            if (AfwUtil.isPersonalAfwType(EnrollValidationActivity.this)) {
                                receiverClass = MdmUtil.getReceiverClass(3);
                            } else {
                                receiverClass = MdmUtil.getReceiverClass(4);
                            }
                            launchAndFinish(receiverClass);
                        } else if (status.equals("RequireAuthentication")) {
                            enrollButton.setEnabled(true);
                            hideProgress();
                            showErrorMessage("Authentication Failed");
                        } else if (status.equals("Error")) {
                            int errorCode = -1;
                            try {
                                errorCode = serverResponse.getInt("ErrorCode");
                            } catch (Exception e) {
                                //do nothing
                            }
                            enrollButton.setEnabled(true);
                            hideProgress();
                            showErrorMessage(getErrorMessage(errorCode));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }
                } else if (statusCode == 500) {
                    hideProgress();
                    showErrorMessage("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    hideProgress();
                    showErrorMessage("Certificate error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 502) {
                    hideProgress();
                    showErrorMessage("Connection timed out");
                    enrollButton.setEnabled(true);
                }
                break;

            // This reply uses a lowercase "status" string instead of "Status". "400" shows the
            // server's error text. "203" means several domains, so a list with a prompt row is
            // shown and loginForOkta must be run again with a domain chosen. "200" leaves for the
            // browser sign-in. "403" shows the license dialog.
            case 5:
                Log.d(TAG, "onReceiveResult: okta");
                statusCode = resultData.getInt("statusCode");
                Log.d(TAG, "onReceiveResult: oktaserverresponse1 " + resultData.toString());
                if (statusCode == 200) {
                    try {
                        JSONObject serverResponse = new JSONObject(resultData.getString("response"));
                        String status = MdmUtil.optJsonString(serverResponse, "status", null);
                        if (status.equals("400")) {
                            String errorMessage = MdmUtil.optJsonString(serverResponse, "error", null);
                            hideProgress();
                            showErrorMessage(errorMessage);
                            enrollButton.setEnabled(true);
                        } else if (status.equals("203")) {
                            Log.d(TAG, "onReceiveResult: okta Multiple domains present");
                            // Step 5 and the saved response let onConfigurationChanged rebuild
                            // this domain list.
                            loginStep = 5;
                            oktaResponse = serverResponse;
                            configureOktaDomainSpinner(serverResponse);
                        } else if (status.equals("200")) {
                            String oktaAuthUrl =  MdmUtil.optJsonString(serverResponse, "url", null);
                            // The server state is saved before the browser opens, because onCreate
                            // compares it with the returned state after the redirect.
                            serverState = MdmUtil.optJsonString(serverResponse, "ServerState", null);
                            Context  encryptedContext = this.getApplicationContext();
                            PreferenceStore defaultPreference = new PreferenceStore(encryptedContext);
                            defaultPreference
                                    .putString("oktaserverstate", serverState);

                            openAuthBrowser(oktaAuthUrl);
                        } else if (status.equals("403")) {
                            hideProgress();
                            showErrorDialog(getResources().getString(R.string.enroll_okta_license),
                                                    getString(R.string.unauth_enroll),
                                                    getString(R.string.connection_error_button));
                            enrollButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceiveResult: ", e);
                    }
                } else if (statusCode == 403) {
                    hideProgress();
                    showErrorDialog(getResources().getString(R.string.enroll_okta_license),
                            getString(R.string.unauth_enroll),
                            getString(R.string.connection_error_button));
                    enrollButton.setEnabled(true);
                }
                if (statusCode == 500) {
                    hideProgress();
                    showErrorMessage("Network error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 501) {
                    hideProgress();
                    showErrorMessage("Certificate error occurred");
                    enrollButton.setEnabled(true);
                } else if (statusCode == 502) {
                    hideProgress();
                    showErrorMessage("Connection timed out");
                    enrollButton.setEnabled(true);
                }
                break;

        }
    }

    /**
     * Like configureDomainSpinner, this clears domainIds first; it also puts a prompt at position 0
     * with id -1, so positions still line up. Domains 7 and 9 give domainIds [-1, 7, 9] against
     * the adapter [prompt, first, second]. Names come from "name" and get no type suffix.
     */
    public void configureOktaDomainSpinner(JSONObject responseObject) {

        try {
            // The spinner is set up without a selection listener, so changing the domain here does
            // not clear any field.
            inAuthForm = false;
            String domains_list = MdmUtil.optJsonString(responseObject, "domain_list", "");
            JSONArray domainArray = new JSONArray(domains_list);
            if (domainArray.length() == 0) {
                return;
            }
            domainLabel.setVisibility(View.VISIBLE);
            domainSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            android.R.id.text1) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView spinnerText = (TextView) super.getView(position, convertView, parent);
                            spinnerText.setTextColor(getResources().getColor(com.velvivel.uem.androidtv.R.color.light_gray));
                            return spinnerText;
                        }
                    };
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(spinnerArrayAdapter);
            domainIds.clear();
            //Add Select domain head, set domain id to -1 which is invalid
            domainIds.add(-1);
            spinnerArrayAdapter.add(getString(R.string.enroll_domain_selector));
            for (int i = 0; i < domainArray.length(); i++) {
                domainIds.add(domainArray.getJSONObject(i).getInt("id"));
                String domainName = MdmUtil.optJsonString(domainArray.getJSONObject(i), "name", "");
                spinnerArrayAdapter.add(domainName);
            }
            spinnerArrayAdapter.notifyDataSetChanged();
            // This reply ends the request, so progress is hidden and the enroll button can send
            // again with a domain picked.
            hideProgress();
            enrollButton.setEnabled(true);
        } catch (Exception e) {
            Log.d(TAG, "configureMultipleOktaDomainSpinner: ", e);
        }
    }

    /**
     * Each button sets loginStep before starting its flow, so a configuration change rebuilds the
     * matching form. Google builds its sign-in intent, signs the client out, and then starts the
     * intent; the result returns to onActivityResult under RC_SIGN_IN.
     */
    public void bindButtonListeners() {
        hexAuthButton.setOnClickListener(view -> {
            showCredentialsForm();
            userInputLayout.setErrorEnabled(false);
            passwordInputLayout.setErrorEnabled(false);
        });
        googleAuthButton.setOnClickListener(view -> {
            loginStep = 2;
            Intent signInIntent = googleSignInClient.getSignInIntent();
            googleSignInClient.signOut();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        });
        microsoftAuthButton.setOnClickListener(view -> {
            loginStep = 3;
            loginWithAzure();
        });
        oktaAuthButton.setOnClickListener(view -> {
            loginStep =  4;
            userInputLayout.setErrorEnabled(false);
            showUsernameLoginForm();
        });
    }

    @Override
    public void onBackPressed() {
        if (inAuthForm) {
            authMenuLayout.setVisibility(View.VISIBLE);
            hexAuthLayout.setVisibility(View.GONE);
            inAuthForm = false;
            this.updateAuthMenuVisibility();
            bindButtonListeners();
            if (MdmUtil.getKnoxUserName(EnrollValidationActivity.this).isEmpty()) {
                emailText.setText("");
            }
            loginStep = 0;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String previousServerUsername = "";
        String previousServerPassword = "";
        int previousSelectedDomainLocation = 0;
        // Reset so the rebuilt spinner's first selection callback does not clear the password
        // restored below.
        domainSelectionSeen = false;
        if (loginStep == 1 || loginStep == 5 || loginStep == 4) {
            previousServerUsername = emailText.getText().toString();
            previousServerPassword = passwordText.getText().toString();
            previousSelectedDomainLocation = domainSpinner.getSelectedItemPosition();
        }
        setContentView(com.velvivel.uem.androidtv.R.layout.activity_enroll_validation);

        bindViews();
        prefillEmail();
        // Hide the soft keyboard
        try {
            // "input_method" is the system service name for the InputMethodManager; when nothing
            // has focus, a new, unattached View supplies the window token.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
            View currentFocus = getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow((currentFocus == null ? new View(this) : currentFocus)
                    .getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("Util", "hideKeyboard: ", e);
        }

        if (loginStep == 1) {
            showCredentialsForm();
        } else if (loginStep == 4) {
            showUsernameLoginForm();
        } else if (loginStep == 5) {
            showUsernameLoginForm();
            // Rebuilds the prompt-plus-domains list from the saved reply; position 0 is the prompt
            // with id -1.
            configureOktaDomainSpinner(oktaResponse);
        } else {
            this.updateAuthMenuVisibility();
            bindButtonListeners();
        }

        //Set view values from previous cases
        if (loginStep == 1 || loginStep == 5 || loginStep == 4) {
            emailText.setText(previousServerUsername);
            passwordText.setText(previousServerPassword);
            // For example, with domainIds [-1, 7, 9] and position 2 selected before the change,
            // position 2 is restored, and a later send uses id 9.
            domainSpinner.setSelection(previousSelectedDomainLocation);
        }
        initGoogleSignIn();

        // Click listener for the enroll button.
        enrollButton.setOnClickListener(new EnrollClickListener(this));

        // Focus listener for the domain picker.
        domainPicker.setOnFocusChangeListener(new DomainFocusListener(this));
    }

    /**
     * Builds the Google sign-in client to request an ID token for hexString plus the email
     * address. A failure is logged and leaves googleSignInClient as it was.
     */
    public final void initGoogleSignIn() {
        try {
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(this.hexString).requestEmail().build();
            this.googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.builder("response"), TAG);
        }
    }

    /**
     * Switches to the username-and-password form with the domain picker, and refills the spinner
     * from serverResponse every time it is shown.
     */
    public void showCredentialsForm() {
        loginStep = 1;
        usernameFlow = false;
        // it is to hide other auth methods and show credentials form
        passwordLayout.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);
        domainPicker.setVisibility(View.VISIBLE);
        authMenuLayout.setVisibility(View.GONE);
        hexAuthLayout.setVisibility(View.VISIBLE);
        this.inAuthForm = true;
        this.configureDomainSpinner(this.serverResponse);
    }

    /**
     * Only turns buttons on; a false flag leaves its button as the layout set it. When none of
     * Google, Azure or okta is enabled, the menu is skipped and the credentials form opens
     * directly, whatever hasHexAuth holds.
     */
    public void updateAuthMenuVisibility() {
        // 1. show the enabled auth buttons
        if (this.hasHexAuth) this.hexAuthButton.setVisibility(View.VISIBLE);
        if (this.hasGoogleAuth) this.googleAuthButton.setVisibility(View.VISIBLE);
        if (this.hasAzureAuth) this.microsoftAuthButton.setVisibility(View.VISIBLE);
        if(this.hasOktaAuth) this.oktaAuthButton.setVisibility(View.VISIBLE);

        // 2. if only hex auth exists, skip menu and show credentials straight
        if (!this.hasGoogleAuth && !this.hasAzureAuth && !this.hasOktaAuth) {
            this.authMenuLayout.setVisibility(View.GONE);
            this.hexAuthLayout.setVisibility(View.VISIBLE);
            showCredentialsForm();
        } else {
            this.authMenuLayout.setVisibility(View.VISIBLE);
            this.hexAuthLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty stored user name is placed in the field and locks it; otherwise the field is
     * cleared and made editable.
     */
    public final void prefillEmail() {
        String knoxusernamePreFill = MdmUtil.getKnoxUserName(this);
        if (!knoxusernamePreFill.isEmpty()){
            emailText.setText(knoxusernamePreFill);
            emailText.setEnabled(false);
        }else {
            emailText.setText("");
            emailText.setEnabled(true);
        }
    }

    /**
     * Shows only the user name field: the password and domain picker are hidden, and the IME Done
     * action sends the name.
     */
    public void showUsernameLoginForm() {
        usernameFlow = true;
        authMenuLayout.setVisibility(View.GONE);
        hexAuthLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        domainText.setVisibility(View.GONE);
        domainPicker.setVisibility(View.GONE);
        this.inAuthForm = true;
        emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE && usernameFlow) {
                        loginForOkta();
                        FormUtil.clearInputError(userInputLayout, emailText);

                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs after the send.
                return false;
            }
        });
    }

    /**
     * Checks that the user name is an email address, then asks the service for the sign-in URL,
     * adding the chosen domain when the spinner is visible. The focus listener attached here
     * clears the field error once the user returns to the field.
     */
    public void loginForOkta(){
        Log.d(TAG, "loginForOkta: ");
        try {
            String username = emailText.getText().toString().trim();
            emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        FormUtil.clearInputError(userInputLayout, emailText);
                    }
                }
            });
            // An empty or non-email name shows the field error and re-enables the button without
            // sending anything.
            if (TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                userInputLayout.setError(getString(R.string.enroll_inavlid_username));
                enrollButton.setEnabled(true);
                return;
            }
            this.clearStatus();
            this.showProgress("Validating...", true);
            resultReceiver = new ServiceResultReceiver(new Handler());
            resultReceiver.callback = this;
            Intent oktaIntent = new Intent("com.velvivel.mdm.OKTAAUTHENTICATE");
            oktaIntent.putExtra("server", serverUrl);
            oktaIntent.putExtra("username", username);
            oktaIntent.putExtra("receiver", resultReceiver);

            if (domainSpinner.getVisibility() == View.VISIBLE) {
                // Position 0 of the okta list maps to -1, so choosing the prompt row stops
                // quietly; position 2 with domainIds [-1, 7, 9] sends the extra "9" as a string.
                int selectedDomain = domainIds.get(domainSpinner.getSelectedItemPosition());
                selectedDomainId = selectedDomain;
                if (selectedDomain == -1) {
                    hideProgress();
                    enrollButton.setEnabled(true);
                    return;
                }
                oktaIntent.putExtra("domain", String.valueOf(selectedDomain));
            }
            // Enqueue as a job on Android O and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up, the work goes through JobIntentService, which needs the same
                // job id for every enqueue to one service class; sendAuthToServer uses the same
                // id.
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, oktaIntent);
            } else {
                oktaIntent.setClass(this, EnrollmentService.class);
                startService(oktaIntent);
            }
        }catch (Exception e){
            Log.e(TAG, "loginForOkta: ", e);
        }

    }

        /**
         * Sends the browser-returned code and state with authenticationType 4, on top of the
         * common parameters built for serverUrl.
         */
        public void sendOktaCodeToServer () {
        MdmUtil mdmUtil = new MdmUtil(this);
        JSONObject enrollmentParams = mdmUtil.buildEnrollJsonParameter(serverUrl, "", "", "");
        try {
            enrollmentParams.put("okta_code", oktaCode);
            enrollmentParams.put("authenticationType", 4);
            enrollmentParams.put("okta_state", oktaState);
            sendAuthToServer(enrollmentParams);
        } catch (Exception e) {
            Log.e(TAG, "oktaSendToServer: ", e);
        }
    }
    /**
     * Sends enrollment parameters to the service with the action "com.velvivel.mdm.AUTO_ENROLL"
     * when any of the device-owner, zero-touch or QR checks holds, and
     * "com.velvivel.mdm.AUTHENTICATE" otherwise. The reply arrives in onReceiveResult.
     */
    public final void sendAuthToServer(JSONObject enrollmentParams) {
        try {
            clearStatus();
            showProgress("Authenticating...", true);
            String userAction ;
            resultReceiver = new ServiceResultReceiver(new Handler());
            resultReceiver.callback = this;
            userAction = "com.velvivel.mdm.AUTHENTICATE";
            if (MdmUtil.isWorkAppDeviceOwner(this) || MdmUtil.isKnoxDeviceOwnerEnrollment(this) || MdmUtil
                    .isZeroTouchEnrolled(this) || MdmUtil.isQrCodeEnrolment(this)) {
                userAction = "com.velvivel.mdm.AUTO_ENROLL";
            }

            Intent authIntent = new Intent(userAction);

            // domain_id is added only when domainIds has entries, and is read from the spinner
            // position; with domainIds [4, 9] and position 1, domain_id is 9.
            if (!domainIds.isEmpty()) {
                selectedDomainId = domainIds.get(domainSpinner.getSelectedItemPosition());
                enrollmentParams.put("domain_id", selectedDomainId);
            }
            authIntent.putExtra("server", serverUrl);
            authIntent.putExtra("parameter", enrollmentParams.toString());
            authIntent.putExtra("receiver", resultReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, authIntent);
            } else {
                authIntent.setClass(this, EnrollmentService.class);
                startService(authIntent);
            }
        } catch (Exception e){
            Log.e(TAG, "sendAuthToServer: ",e );
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthenticationContext adalContext = this.authContext;
        if (adalContext != null) {
            if (requestCode == 1001) {
                adalContext.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Google Sign In activity result
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; that case is
                // only logged, and no message is shown.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                Log.d(TAG, "google auth success");
                String authToken = account.getIdToken();
                MdmUtil mdmUtil = new MdmUtil(this);
                JSONObject enrollmentParams = mdmUtil.buildEnrollJsonParameter(serverUrl, "", "", "");
                try {
                    // The Google ID token is sent as "oauthToken" with authenticationType 2.
                    enrollmentParams.put("oauthToken", authToken);
                    enrollmentParams.put("authenticationType", 2);
                    sendAuthToServer(enrollmentParams);
                } catch (Exception e) {
                    Log.e(TAG, "handleSignInResult: ", e);
                }
            } catch (ApiException e) {
                Log.d(TAG, ErrorLogger.builder("signInResult:failed code=").append(e.getStatusCode())
                        .toString());
            }
        }

    }

    /**
     * Signs in through ADAL against the common authority. PromptBehavior.Always shows the sign-in
     * prompt even when a cached token exists. The WebView check only warns and does not stop the
     * sign-in. Without a network connection, a dialog is shown instead and no sign-in starts.
     */
    public final void loginWithAzure() {
        if (MdmUtil.isNetworkConnected(getApplicationContext())) {
            try {
                checkWebViewVersion();
                authContext = new AuthenticationContext(EnrollValidationActivity.this,
                        "https://login.microsoftonline.com/common", true,null);
                authContext.acquireToken(EnrollValidationActivity.this,   azureId,
                        azureId, azureUri,
                        PromptBehavior.Always,  new AuthenticationCallback<AuthenticationResult>() {

                            public void onError(Exception e) {
                                Log.e(TAG, ErrorLogger.builder("Error getting token: ")
                                                .append(e.toString())
                                                .toString());
                                showErrorMessage(ErrorLogger.builder("Invalid Authentication : ")
                                        .append(e.getMessage())
                                        .toString());

                            }

                            public void onSuccess(AuthenticationResult authResult) {

                                Log.v(TAG, "Successfully obtained token");

                                // A null result or an empty access token is reported instead of
                                // being sent to the server.
                                if (authResult == null || authResult.getAccessToken().isEmpty()) {
                                    Log.e(TAG, "Error: token came back empty");
                                    showErrorMessage("Invalid Authentication : empty token");
                                } else {
                                    try {
                                        signInWithAzureToken(EnrollValidationActivity.this, authResult.getAccessToken());
                                    } catch (Exception e) {
                                        Log.e(TAG, ErrorLogger.builder("Exception Generated, Unable to hit the backend: ")
                                                .append(e.toString())
                                                .toString());
                                        showErrorMessage(ErrorLogger.builder("Invalid Authentication : ")
                                                .append(e.getMessage())
                                                .toString());
                                    }
                                }

                            }
                        }

                );
            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.builder("outlook exception : "), TAG);
            }

        } else {
            showErrorDialog(
                    getString(com.velvivel.uem.androidtv.R.string.azure_connection_error),
                    getString(com.velvivel.uem.androidtv.R.string.connection_error_title),
                    getString(R.string.connection_error_button));
        }
    }

    /**
     * Static and given the activity explicitly, so it can be called from the ADAL callback; it
     * sends the access token as "azureToken" with authenticationType 3.
     */
    public static void signInWithAzureToken(EnrollValidationActivity activity, String token) {
        MdmUtil mdmUtil = new MdmUtil(activity);
        JSONObject enrollmentParams = mdmUtil.buildEnrollJsonParameter(activity.serverUrl, "", "", "");
        try {
            enrollmentParams.put("azureToken", token);
            enrollmentParams.put("authenticationType", 3);
            activity.sendAuthToServer(enrollmentParams);
        } catch (Exception e) {
            Log.e(TAG, "handleOutlookSignin: ", e);
        }
    }
    /**
     * Only warns with a toast when the installed WebView reports a lower version code than the one
     * checked; a missing WebView package is logged and nothing else happens.
     */
    public void checkWebViewVersion() {
        String webViewPkg = "com.google.android.webview";
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {

            pi = pm.getPackageInfo(webViewPkg, 0);

            Log.d(TAG, "version code: " + pi.versionCode);
            if (pi.versionCode < 288309150) {
                Toast.makeText(
                        this,
                        Html.fromHtml("Update <b>Android System WebView</b> app " +
                                "before proceeding to enroll with Azure AD credentials."),
                        Toast.LENGTH_LONG)
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Android System WebView is not found");
        }
    }


    /**
     * Saves serverUrl for the return trip, because onCreate reads it back from
     * "TemporaryUrlStoredForOkta" after the redirect. The button is re-enabled before the browser
     * opens.
     */
    public final void openAuthBrowser(String authUrl) {
        PreferenceStore preferences =
                new PreferenceStore(getApplicationContext());
        preferences
                .putString("TemporaryUrlStoredForOkta", serverUrl);
        hideProgress();
        enrollButton.setEnabled(true);

        try {

            Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);
            Bundle extras = new Bundle();
            // Including the session extra, even with a null binder, makes a browser that supports
            // Custom Tabs treat this ACTION_VIEW as a Custom Tab; other browsers open the URL as a
            // normal page.
            BundleCompat.putBinder(extras, "android.support.customtabs.extra.SESSION", null);
            customTabsIntent.putExtras(extras);
            customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS",
                    true);
            customTabsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.setData(Uri.parse(authUrl));
            ContextCompat.startActivity(this, customTabsIntent, null);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(authUrl));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showErrorMessage("No browsers detected!" +
                        " \nInstall one to complete the authentication to enroll in ExampleMDM.");
            }
        }
        if (ConnectivityUtils.isSupportedVendor()){
            finish();
        }
    }

    /**
     * Moves on to the next screen with NEW_TASK and CLEAR_TASK, so that screen starts a fresh task
     * and this one is not kept. The orientation lock is released first. The activity is finished
     * even when receiverClass is null.
     */
    public final void  launchAndFinish(Class<?> receiverClass){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (receiverClass != null) {
            Intent intent = new Intent(this, receiverClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
