/*
 * Checks where SplashActivity sends the user, depending on stored preferences, device admin state
 * and launch extras. Each case builds the splash screen through setup and reads the activity it
 * started, or the one started for a result. Preferences and admin state set earlier in a test
 * carry over to the later launches in that same test.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import app.util.PreferenceStore;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Set once per test instance; JUnit makes a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshDeviceOpensTheIntroAndFinishes() {
        // With no stored state the intro is shown first.
        SplashActivity splash = launch(new Intent());
        assertEquals(IntroScreenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void stateDecidesTheNextEnrolmentScreen() {
        // Each step adds one more piece of state and launches a fresh splash screen: intro seen
        // leads to enrolment, authenticated to admin activation, and an active admin to device
        // registration.
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.putBoolean("isIntroScreenOpened", true);
        assertEquals(EnrollmentActivity.class.getName(), nextScreen());

        prefs.putBoolean("Authenticated", true);
        assertEquals(AdminActivationActivity.class.getName(), nextScreen());

        ComponentName admin = new ComponentName(app, VelvivelDeviceAdminReceiver.class);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertEquals(RegisterDeviceActivity.class.getName(), nextScreen());
    }

    @Test
    public void enrolledDeviceOpensTheMainScreen() {
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        // Authenticated, enrolled and an active admin together lead straight to the main screen.
        prefs.putBoolean("Authenticated", true);
        prefs.putBoolean("Enrolled", true);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void setupWizardIntentStartsAccountEnrolmentForItsResult() {
        ShadowActivity.IntentForResult started =
                shadowOf(launch(new Intent().putExtra("is_setup_wizard", true))).getNextStartedActivityForResult();
        assertEquals(AfwSetupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("is_setup_wizard", false));
    }

    @Test
    public void kioskNotificationRelaunchesTheKiosk() {
        // The from extra with this value sends the user back to the kiosk launcher, and the splash
        // screen finishes.
        SplashActivity splash = launch(new Intent().putExtra("from", "KioskServiceNotification"));
        Intent kiosk = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), kiosk.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Launches a fresh splash screen with no extras and returns the class name of the screen it
     * started.
     */
    private String nextScreen() {
        return shadowOf(launch(new Intent())).getNextStartedActivity().getComponent().getClassName();
    }

    private static SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }
}
