/*
 * Tests enrolment against an MdmServer that each test sets up with sign-in methods, domains,
 * users, identity tokens and device settings. Screens do not talk to the server directly. They
 * enqueue work intents into the static list ShadowWorkQueueJobScheduler.work, and runEnrolmentWork
 * drains that list through EnrollmentService.handleIntent on the test thread. It then idles the
 * main looper so the replies reach the screens. The tests compare the actions it returns, the
 * server's device record, preference values and the next started screen. openLoginScreen runs the
 * server entry screen and polls until its discovery starts the login screen. startServer resets
 * the static queue and EnrollValidationActivity.loginStep so earlier tests leave no state behind.
 */
package com.velvivel.mdm.ui;

import static app.devicemanager.AppInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import app.util.AfwUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.CommunicationService;
import com.velvivel.mdm.service.EnrollmentService;
import com.velvivel.uem.androidtv.R;
import java.util.ArrayList;
import java.util.List;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Enrolment against the MDM server stand-in: login screen, sign-in methods, device enrolment, terms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueueJobScheduler.class)
public class EnrollmentTest {
    private MdmServer server;
    private Application app;
    private PreferenceStore prefs;

    @Before
    public void startServer() throws Exception {
        server = MdmServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
        // work is static, so intents left by another test would otherwise be run here.
        ShadowWorkQueueJobScheduler.work.clear();
        // loginStep is static as well, so each test starts the login screen from step 0.
        EnrollValidationActivity.loginStep = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginScreenShowsTheSignInMethodsAndDomainsTheServerOffers() throws Exception {
        server.enablePasswordSignIn();
        server.enableOktaSignIn("https://okta.example/login");
        server.addDomain(7, "corp", 1);
        server.addDomain(9, "cloud", 3);
        EnrollValidationActivity login = openLoginScreen();

        assertEquals(View.VISIBLE, login.hexAuthButton.getVisibility());
        assertEquals(View.VISIBLE, login.oktaAuthButton.getVisibility());
        // Google and Microsoft sign-in were not enabled on the server, so their buttons stay gone.
        assertEquals(View.GONE, login.googleAuthButton.getVisibility());
        assertEquals(View.GONE, login.microsoftAuthButton.getVisibility());
        login.hexAuthButton.performClick();
        assertEquals(View.VISIBLE, login.hexAuthLayout.getVisibility());
        // The order follows addDomain: corp, then cloud.
        assertEquals(List.of("corp(AD)", "cloud(Azure AD)"), items(login.domainSpinner));
    }

    @Test
    public void passwordLoginRefusesAnEmptyFieldShowsARejectionAndGoesOnWhenAcknowledged() throws Exception {
        server.enablePasswordSignIn();
        server.addUser("alice", "s3cret", "alice@example.com", 0);
        EnrollValidationActivity login = openLoginScreen();

        login.emailText.setText("alice");
        login.enrollButton.performClick();
        assertEquals(app.getString(R.string.enroll_empty_password), login.passwordInputLayout.getError().toString());
        // An empty password is refused on the screen itself, so no work is enqueued.
        assertTrue(ShadowWorkQueueJobScheduler.work.isEmpty());

        login.passwordText.setText("wrong");
        login.enrollButton.performClick();
        // A wrong password costs one AUTHENTICATE round; the toast carries the server's
        // ERROR_INVALID_CREDENTIALS code and Authenticated stays false.
        assertEquals(List.of(EnrollmentService.ACTION_AUTHENTICATE), runEnrolmentWork());
        assertEquals(app.getString(R.string.enroll_failed_code, MdmServer.ERROR_INVALID_CREDENTIALS), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("Authenticated", false));

        login.passwordText.setText("s3cret");
        login.enrollButton.performClick();
        runEnrolmentWork();
        JSONObject device = server.device(MdmUtil.getUdid(app));
        assertEquals("alice", device.getString("UserName"));
        // The api_key the server gave the device is the one stored locally.
        assertEquals(device.getString("api_key"), prefs.getString("api_key", ""));
        assertEquals("alice@example.com", prefs.getString("Email", ""));
        assertEquals(MdmUtil.getDefaultReceiverClass().getName(), nextScreen(login));
    }

    @Test
    public void qrEnrolmentGoesThroughAutoEnrollTheWorkAccountAndEnrollToTheMainScreen() throws Exception {
        server.enablePasswordSignIn();
        server.addUser("kiosk", "pw", "kiosk@example.com", 0);
        // This device owner setup, with Play services installed, is what lets the work-account
        // step below run.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 13000000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Provisioning is over and the device owner may use all files.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The admin extras carry the server address and credentials, so enrolment can run with no
        // login screen.
        PersistableBundle extras = new PersistableBundle();
        extras.putString("MdmServer", server.host());
        extras.putString("username", "kiosk");
        extras.putString("password", "pw");
        Activity post = Robolectric.buildActivity(PostProvisioningActivity.class, new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get();

        // The post-provisioning screen starts the next screen, and that screen enqueues
        // AUTO_ENROLL with the credentials from the extras.
        Activity screen = next(post);
        assertEquals(List.of(EnrollmentService.ACTION_AUTO_ENROLL), runEnrolmentWork());
        JSONObject device = server.device(MdmUtil.getUdid(app));
        assertEquals("kiosk", device.getString("UserName"));
        assertEquals(device.getInt("RequestId"), prefs.getInt("RequestId", 0));
        // Ownership stays 0 after auto-enrolment.
        assertEquals(0, prefs.getInt("deviceOwnership", 0));

        // The work account first: the server's token names the Google account that is added.
        RegisterDeviceActivity register = (RegisterDeviceActivity) next(screen);
        assertEquals(List.of(EnrollmentService.ACTION_GET_AFW_USER), runEnrolmentWork());
        // Exactly one com.google account exists, named by the afwToken the server stored for this
        // device.
        assertEquals(List.of(new Account(server.device(MdmUtil.getUdid(app)).getString("afwToken"), "com.google")),
                List.of(AccountManager.get(app).getAccountsByType("com.google")));
        assertTrue(prefs.getBoolean("afwAccountConfigured", false));

        // The admin screen, then registration enrols the device, and the main screen follows.
        AdminActivationActivity admin = (AdminActivationActivity) next(register);
        // The negative button on the notification rationale skips that step so the admin screen
        // can move on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        register = (RegisterDeviceActivity) next(admin);
        // The device owner's permissions are granted in the background before ENROLL goes out.
        waitFor(() -> !ShadowWorkQueueJobScheduler.work.isEmpty());
        assertEquals(List.of(EnrollmentService.ACTION_ENROLL), runEnrolmentWork());
        assertTrue(prefs.getBoolean("Enrolled", false));
        assertEquals(MainActivity.class.getName(), nextScreen(next(register)));
    }

    @Test
    public void oktaShowsErrorsOffersDomainsOpensTheLoginPageAndSendsTheRedirectCode() throws Exception {
        server.enableOktaSignIn("https://okta.example/login");
        server.addDomain(7, "corp", 1);
        server.addDomain(9, "lab", 1);
        // bob is in two domains and carol in one; identity token type 4 maps okta-code-1 to carol.
        server.addUser("bob@example.com", "", "bob@example.com", 7);
        server.addUser("bob@example.com", "", "bob@example.com", 9);
        server.addUser("carol@example.com", "", "carol@example.com", 7);
        server.addIdentityToken(4, "okta-code-1", "carol@example.com");
        EnrollValidationActivity login = openLoginScreen();
        login.oktaAuthButton.performClick();

        login.emailText.setText("nobody@example.com");
        login.enrollButton.performClick();
        assertEquals(List.of(EnrollmentService.ACTION_OKTA_AUTHENTICATE), runEnrolmentWork());
        // An unknown user is rejected with a toast naming the address that was entered.
        assertEquals("No user named nobody@example.com", ShadowToast.getTextOfLatestToast());

        login.emailText.setText("bob@example.com");
        login.enrollButton.performClick();
        runEnrolmentWork();
        // Because bob is in two domains, the spinner shows the selector prompt and then both
        // domain names, here without a type suffix.
        assertEquals(List.of(app.getString(R.string.enroll_domain_selector), "corp", "lab"), items(login.domainSpinner));

        login.emailText.setText("carol@example.com");
        // Index 1 is the first entry after the prompt, corp.
        login.domainSpinner.setSelection(1);
        login.enrollButton.performClick();
        runEnrolmentWork();
        Uri page = nextStarted(login).getData();
        // The started intent opens the Okta login page; its state parameter is sent back in the
        // redirect.
        assertEquals("okta.example", page.getHost());

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("com.velvivel.mdm://okta/callback?state="
                + page.getQueryParameter("state") + "&code=okta-code-1"));
        // Resolving through the package manager checks that the app's manifest sends this scheme
        // to EnrollValidationActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(redirect, 0);
        assertEquals(EnrollValidationActivity.class.getName(), handler.activityInfo.name);
        EnrollValidationActivity back = Robolectric.buildActivity(EnrollValidationActivity.class,
                redirect.setClassName(app, handler.activityInfo.name)).setup().get();
        assertEquals(List.of(EnrollmentService.ACTION_AUTHENTICATE), runEnrolmentWork());
        // The server records authentication type 4, the type of the identity token that matched
        // the code.
        assertEquals(4, server.device(MdmUtil.getUdid(app)).getInt("authenticationType"));
        assertEquals("carol@example.com", prefs.getString("UserName", ""));
        assertEquals(MdmUtil.getDefaultReceiverClass().getName(), nextScreen(back));
    }

    @Test
    public void googleAndAzureSignInUseTheServersClientIdsAndSendTheReturnedToken() throws Exception {
        server.enableGoogleSignIn("google-client-1.apps.googleusercontent.com");
        server.enableAzureSignIn("azure-client-1", "https://login.example/redirect");
        server.addUser("dave", "", "dave@example.com", 0);
        server.addIdentityToken(2, "google-id-token", "dave");
        server.addIdentityToken(3, "azure-access-token", "dave");
        EnrollValidationActivity login = openLoginScreen();

        login.googleAuthButton.performClick();
        // The Google button starts the sign-in activity for result; its config extra carries the
        // sign-in configuration.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("google-client-1.apps.googleusercontent.com").requestEmail().build();
        // The configuration must ask for an ID token under the server's client id and for the
        // email.
        assertEquals(new SignInConfiguration(app.getPackageName(), options),
                signIn.getBundleExtra("config").getParcelable("config"));
        // The account as Play services returns it, built by the library's own JSON reader.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("tokenId", "google-id-token")
                .put("email", "dave@example.com").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2))
                .put("obfuscatedIdentifier", "dave").put("grantedScopes", new org.json.JSONArray()).toString());
        // Passing a success status and the account as the result makes the screen send its token
        // in AUTHENTICATE.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals(List.of(EnrollmentService.ACTION_AUTHENTICATE), runEnrolmentWork());
        // Type 2 is the type of the google-id-token entry added on the server.
        assertEquals(2, server.device(MdmUtil.getUdid(app)).getInt("authenticationType"));

        assertEquals(MdmUtil.getDefaultReceiverClass().getName(), nextScreen(login));

        // ADAL's interactive sign-in gets the server's client id; its token comes back to signInWithAzureToken.
        prefs.putBoolean("Authenticated", false);
        EnrollValidationActivity azure = openLoginScreen();
        azure.microsoftAuthButton.performClick();
        // The authority is the common Microsoft login endpoint.
        assertEquals("https://login.microsoftonline.com/common", azure.authContext.getAuthority());
        // azureId holds the client id the server offered.
        assertEquals("azure-client-1", azure.azureId);
        // Calling signInWithAzureToken directly passes a token in place of the interactive
        // sign-in.
        EnrollValidationActivity.signInWithAzureToken(azure, "azure-access-token");
        assertEquals(List.of(EnrollmentService.ACTION_AUTHENTICATE), runEnrolmentWork());
        // Type 3 matches the azure-access-token entry.
        assertEquals(3, server.device(MdmUtil.getUdid(app)).getInt("authenticationType"));
        assertEquals(MdmUtil.getDefaultReceiverClass().getName(), nextScreen(azure));
    }

    @Test
    public void deviceEnrolmentShowsTheServersErrorOrStoresItsSettingsAndGoesOn() throws Exception {
        server.enablePasswordSignIn();
        server.addUser("erin", "pw", "erin@example.com", 0);
        server.setDeviceSetting("KioskPasscode", "4321");
        server.setDeviceSetting("autoSyncTime", 15);
        server.setDeviceSetting("retainlogsperiod", 30);
        // Only the server address is stored, with no login, so the server does not yet know this
        // device and refuses it.
        prefs.putString("MdmServer", server.host());

        RegisterDeviceActivity refused = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals(List.of(EnrollmentService.ACTION_ENROLL), runEnrolmentWork());
        assertEquals(app.getString(R.string.enroll_failed_code, MdmServer.ERROR_UNKNOWN_DEVICE), ShadowToast.getTextOfLatestToast());
        // After the refusal the status text shows a connection failure and Continue is offered.
        assertEquals(app.getString(R.string.server_connection_failed), refused.statusText.getText().toString());
        assertEquals(View.VISIBLE, refused.btnContinue.getVisibility());

        EnrollValidationActivity login = openLoginScreen();
        login.emailText.setText("erin");
        login.passwordText.setText("pw");
        login.enrollButton.performClick();
        runEnrolmentWork();
        // After logging in, a new registration screen enqueues ENROLL again, and this time it
        // succeeds.
        RegisterDeviceActivity register = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        runEnrolmentWork();
        assertEquals(server.device(MdmUtil.getUdid(app)).getString("DeviceId"), prefs.getString("DeviceId", ""));
        assertTrue(prefs.getBoolean("Enrolled", false));
        // The server setting KioskPasscode is stored as mdmGlobalPassword, retainlogsperiod as
        // logStoringTime and autoSyncTime as isAutoSyncTime.
        assertEquals("4321", prefs.getString("mdmGlobalPassword", ""));
        assertEquals(30, prefs.getInt("logStoringTime", 0));
        assertEquals(15, prefs.getInt("isAutoSyncTime", 0));
        // 15 minutes becomes 15 * 60 * 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, CommunicationService.syncIntervalMillis);
        assertEquals(MdmUtil.getDefaultReceiverClass().getName(), nextScreen(register));
    }

    @Test
    public void workTokenReplyWithoutATokenOrThatTimedOutGoesOnWithoutTheAccount() throws Exception {
        // Two replies: a 200 whose body has a status but no token, and a 502 with no body.
        for (String[] reply : new String[][]{{"200", "{\"Status\":\"Acknowledge\"}"}, {"502", null}}) {
            RegisterDeviceActivity register = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
            Bundle result = new Bundle();
            result.putInt("statusCode", Integer.parseInt(reply[0]));
            result.putString("response", reply[1]);
            // Result code 3 is delivered directly, as the reply to the work-token request.
            register.onReceiveResult(3, result);
            // The status code is the failure text, so a failure shows which reply did not move on.
            assertEquals(reply[0], MdmUtil.getDefaultReceiverClass().getName(), nextScreen(register));
        }
    }

    @Test
    public void termsScreenLoadsTheUrlAndShowsThePrivacyTextOnAnEnrolledTv() {
        String eula = "https://www.uemvendor.example/eula/";
        TermsOfServiceActivity page = Robolectric.buildActivity(TermsOfServiceActivity.class,
                new Intent(app, TermsOfServiceActivity.class).putExtra("url", eula)).setup().get();
        assertEquals("EULA", page.getTitle().toString());
        assertEquals(eula, shadowOf(page.webView).getLastLoadedUrl());

        // The TV feature and the Enrolled flag together make privacy_policy show the TV terms text
        // rather than a web page.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        prefs.putBoolean("Enrolled", true);
        TermsOfServiceActivity tv = Robolectric.buildActivity(TermsOfServiceActivity.class,
                new Intent(app, TermsOfServiceActivity.class).putExtra("action", "privacy_policy")).setup().get();
        assertEquals("Privacy Policy", tv.termsHeading.getText().toString());
        // The expected text is the TV terms resource passed through Html.fromHtml, which drops its
        // markup.
        assertEquals(Html.fromHtml(app.getString(R.string.tvTermsString)).toString(), tv.termsText.getText().toString());
    }

    /** The server entry screen with the stand-in's address, and the login screen its discovery opens. */
    private EnrollValidationActivity openLoginScreen() throws Exception {
        EnrollmentActivity entry = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.server_Text)).setText("https://" + server.host() + "/");
        entry.findViewById(R.id.btn_server_next).performClick();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(entry).getNextStartedActivity();
        }
        assertEquals(EnrollValidationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnrollValidationActivity.class, next).setup().get();
    }

    /** Runs the work the screens enqueued as EnrollmentJobService does, then delivers the replies. */
    private List<String> runEnrolmentWork() {
        List<String> actions = new ArrayList<>();
        while (!ShadowWorkQueueJobScheduler.work.isEmpty()) {
            // Work is run first-in, first-out; any work a handler enqueues is run by the same
            // loop.
            Intent work = ShadowWorkQueueJobScheduler.work.remove(0);
            actions.add(work.getAction());
            EnrollmentService.handleIntent(app, work);
        }
        // Idling delivers the replies that handling posted to the main thread, such as toasts and
        // the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /** The screen the activity started, built and shown. */
    private static Activity next(Activity activity) throws Exception {
        Intent intent = nextStarted(activity);
        // Builds whichever activity the intent names, using the same intent, so its extras reach
        // the new screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextScreen(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Spinner items become strings through String.valueOf, so they compare equal to plain
            // names.
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }
}
