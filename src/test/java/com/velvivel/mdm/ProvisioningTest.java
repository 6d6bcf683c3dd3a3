/*
 * Launches the activities Android opens around provisioning and checks the activity each one
 * starts, the preferences it stores and the result it returns. Each intent carries the admin
 * extras bundle the way the platform passes it. The preferences persist between launches within a
 * test, so the compliance helper clears the done and Authenticated flags to make each launch
 * behave as a fresh provisioning. The extras vary by the enrolment route: MdmServer for QR and
 * profile owner, serverUri for zero-touch and kmeUri for that route.
 */
package com.velvivel.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.Settings;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.ui.AutoEnrollActivity;
import com.velvivel.mdm.ui.PostProvisioningActivity;
import com.velvivel.mdm.ui.RegisterDeviceActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The screens Android opens after provisioning, with the admin extras of QR, zero-touch and Knox. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
    private final PreferenceStore prefs = PreferenceStore.getInstance(app);

    @Test
    public void qrProvisioningOpensAutoEnrolmentOnceWithTheServerFromTheCode() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // The trailing slash is trimmed before the server is stored, as the assertion on the
        // stored value shows.
        PersistableBundle extras = extras("MdmServer", "mdm.example.com/");
        extras.putString("username", "ann");
        extras.putString("password", "pw");

        // As device owner, the post-provisioning screen goes on to auto-enrolment and passes on
        // the credentials from the code.
        Activity post = launch(PostProvisioningActivity.class, DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL, extras);
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals(AutoEnrollActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann", next.getStringExtra("username"));
        assertEquals("pw", next.getStringExtra("password"));
        assertTrue(next.getBooleanExtra("is_afw_setup", false));
        assertEquals("mdm.example.com", prefs.getString("MdmServer", ""));
        assertTrue(prefs.getBoolean("isQrCodeEnrolment", false));
        assertTrue(post.isFinishing());

        // Android asks again for compliance: the work is done, so nothing opens a second time.
        Activity compliance = launch(PolicyCompliance.class, DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, extras);
        assertNull(shadowOf(compliance).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).getResultCode());
    }

    @Test
    public void selectionAnswersTheFullyManagedMode() {
        // null extras attach no admin bundle, since the mode question carries none.
        Activity selection = launch(SelectionActivity.class, DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, null);
        ShadowActivity shadow = shadowOf(selection);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadow.getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(selection.isFinishing());
    }

    @Test
    public void complianceChoosesTheScreenForZeroTouchKnoxAndProfileOwner() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // A profile owner keeps the server's extras and goes on to register the device.
        shadowOf(dpm).setProfileOwner(admin);
        // The profile-owner route takes its server, UDID, request id and ownership from the extras
        // and stores them.
        PersistableBundle work = extras("MdmServer", "work.example.com");
        work.putString("UDID", "u-1");
        work.putInt("RequestId", 12);
        work.putInt("deviceOwnership", 2);
        Intent register = compliance(work);
        assertEquals(RegisterDeviceActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("u-1", prefs.getString("UDID", ""));
        assertEquals(2, prefs.getInt("deviceOwnership", 0));
        assertTrue(prefs.getBoolean("Authenticated", false));

        // The owner is switched here, and the preferences from the first case remain apart from
        // those compliance() resets.
        dpm.clearProfileOwner(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // The zero-touch extras use serverUri, and the trailing slash is dropped as with QR.
        Intent zeroTouch = compliance(extras("serverUri", "zt.example.com/"));
        assertEquals(AutoEnrollActivity.class.getName(), zeroTouch.getComponent().getClassName());
        assertTrue(prefs.getBoolean("isZeroTouchEnrollment", false));
        assertEquals("zt.example.com", prefs.getString("MdmServer", ""));

        PersistableBundle knox = extras("kmeUri", "https://kme.example.com:8443/enrol?x=1");
        knox.putString("username", "kim");
        Intent knoxNext = compliance(knox);
        assertEquals(AutoEnrollActivity.class.getName(), knoxNext.getComponent().getClassName());
        // The username is stored as a preference rather than passed on to the next screen.
        assertFalse(knoxNext.hasExtra("username"));
        assertEquals("kme.example.com:8443", prefs.getString("MdmServer", ""));
        assertEquals("kim", MdmUtil.getKnoxUserName(app));
    }

    @Test
    public void complianceWatchesTheGlobalProvisionedSettingAndNeedsOwnership() {
        Activity compliance = launch(PolicyCompliance.class, DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE,
                extras("MdmServer", "mdm.example.com"));
        // An observer is registered on the global DEVICE_PROVISIONED setting.
        assertFalse(shadowOf(app.getContentResolver())
                .getContentObservers(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED)).isEmpty());
        // Neither device nor profile owner: no screen to open.
        assertNull(shadowOf(compliance).getNextStartedActivity());
        assertTrue(compliance.isFinishing());
    }

    /** Runs PolicyCompliance as a fresh provisioning (done flag cleared) and returns what it opened. */
    private Intent compliance(PersistableBundle extras) {
        // Clearing Authenticated first means its later value shows what this launch set.
        prefs.putBoolean("post_prov_done", false);
        prefs.putBoolean("Authenticated", false);
        return shadowOf(launch(PolicyCompliance.class, DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, extras))
                .getNextStartedActivity();
    }

    private static PersistableBundle extras(String key, String value) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(key, value);
        return extras;
    }

    /**
     * setup() takes the activity through create, start and resume, so anything it starts or
     * finishes in those steps is already visible.
     */
    private static Activity launch(Class<? extends Activity> type, String action, PersistableBundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
