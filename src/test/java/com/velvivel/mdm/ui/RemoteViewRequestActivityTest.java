/*
 * Checks that answering the remote session dialog either way hands the session to the companion
 * package's capture screen. The shared answer helper installs the companion package, starts
 * RemoteViewRequestActivity with three session extras, clicks one dialog button and drains the
 * main looper. It then checks the started intent, and each test checks only the deniedPermission
 * extra on it.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a remote session request starts the companion app's capture screen with its extras. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewRequestActivityTest {

    /**
     * Returns the intent started by the clicked button, after asserting its target class, that all
     * three extras arrive unchanged and that the request screen is finishing.
     */
    private Intent answer(int button) {
        PackageInfo remote = new PackageInfo();
        remote.packageName = "com.velvivel.hexnoderemote";
        remote.applicationInfo = new ApplicationInfo();
        remote.applicationInfo.packageName = remote.packageName;
        // Registers the companion package with the shadow package manager before the activity is
        // built, so it exists when the screen looks for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(remote);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), RemoteViewRequestActivity.class)
                .putExtra("session_id", "s-1").putExtra("remote_server", "rs.example").putExtra("portal", "portal.example");
        RemoteViewRequestActivity activity = Robolectric.buildActivity(RemoteViewRequestActivity.class, request).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the click posted to the main looper, so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.velvivel.hexnoderemote.view.ScreenCapture", started.getComponent().getClassName());
        assertEquals("s-1", started.getStringExtra("session_id"));
        assertEquals("rs.example", started.getStringExtra("remote_server"));
        assertEquals("portal.example", started.getStringExtra("portal"));
        assertTrue(activity.isFinishing());
        return started;
    }

    @Test
    public void grantStartsCapture() {
        // Granting leaves the extra out altogether, not set to false.
        assertFalse(answer(DialogInterface.BUTTON_POSITIVE).hasExtra("deniedPermission"));
    }

    @Test
    public void denyStartsCaptureWithDeniedPermission() {
        // Denying still starts capture, with the extra set to true.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).getBooleanExtra("deniedPermission", false));
    }
}
