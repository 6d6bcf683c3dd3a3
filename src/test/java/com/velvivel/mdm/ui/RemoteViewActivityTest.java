/*
 * Drives RemoteViewActivity's Continue button against a local MdmServer under Robolectric, with
 * Conscrypt turned off. One test has the first download fail and the second succeed while the
 * server holds the file back, so a second instance of the screen can be checked showing progress
 * for the download already running. On completion it checks the installer intent and the bearer
 * key sent with the file request. The other test makes the app a QR-enrolled device owner with
 * unmounted storage and checks that Continue records no uninstall of the companion package.
 */
package com.velvivel.mdm.ui;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static app.devicemanager.AppInstallTest.forgetFileProviderRoots;
import static app.devicemanager.AppInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.PreferenceStore;
import mdmserver.MdmServer;

/** Job 2: Continue downloads the Remote View app from the server and opens the system installer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteViewActivityTest {
    /**
     * Assigned at the start of each test and stopped in tearDown, which therefore needs every test
     * to start one.
     */
    private MdmServer server;

    @After
    public void tearDown() {
        server.stop();
        forgetDatabase();
    }

    @Test
    public void continueRetriesAfterAFailureAndAReturnToTheScreenFollowsTheDownload() throws Exception {
        server = MdmServer.start();
        forgetFileProviderRoots();
        Application app = RuntimeEnvironment.getApplication();
        // Host, UDID and API key direct and authorize the download; mounted storage gives it a
        // place to write.
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", "udid-1");
        PreferenceStore.getInstance(app).putString("api_key", "key-1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RemoteViewActivity first = Robolectric.buildActivity(RemoteViewActivity.class).setup().get();

        // The server has no app yet: the download fails, the toast shows and Continue comes back.
        first.continueButton.performClick();
        // The click hides Continue and shows progress at once; waitFor polls until the failure
        // toast appears, after which Continue is visible again.
        assertEquals(View.GONE, first.continueButton.getVisibility());
        assertEquals(View.VISIBLE, first.progressBar.getVisibility());
        waitFor(() -> "Remote View Service download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, first.continueButton.getVisibility());

        // The file is now served, but the latch holds it back so the second attempt stays in
        // progress.
        server.putFile("/getremoteapp/", "apk bytes".getBytes());
        CountDownLatch hold = server.holdFiles();
        first.continueButton.performClick();
        assertEquals(View.VISIBLE, first.progressBar.getVisibility());
        File apk = first.remoteAppFile;
        // Waits until DownloadService has an id for the target path and an active download under
        // it, so a new screen sees a download in flight.
        waitFor(() -> DownloadService.getDownloadId(apk.getPath()) != null
                && DownloadService.getInstance().getActiveDownload(DownloadService.getDownloadId(apk.getPath())) != null);
        // Back on the screen while the app downloads: the progress shows instead of Continue.
        RemoteViewActivity second = Robolectric.buildActivity(RemoteViewActivity.class).setup().get();
        // The new screen hides Continue as INVISIBLE rather than GONE and shows progress.
        assertEquals(View.INVISIBLE, second.continueButton.getVisibility());
        assertEquals(View.VISIBLE, second.progressBar.getVisibility());
        // Releasing the latch lets the server send the file.
        hold.countDown();

        // Completion finishes the screen and starts an ACTION_VIEW intent with the package-archive
        // MIME type whose URI ends with the downloaded file's name.
        waitFor(second::isFinishing);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getName(), installer.getData().getLastPathSegment());
        // The last file request carried the stored API key as a bearer token.
        assertEquals("Bearer key-1", server.fileRequests().get(server.fileRequests().size() - 1).getString("Authorization"));
    }

    /** A QR-enrolled device owner whose storage is not writable: Continue uninstalls nothing. */
    @Test
    public void continueOnADeviceOwnerWithoutWritableStorageUninstallsNothing() throws Exception {
        server = MdmServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app).putBoolean("isQrCodeEnrolment", true);
        // Device ownership plus unmounted storage is the case under test; the check expects no
        // uninstall status receiver recorded for the companion package.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RemoteViewActivity activity = Robolectric.buildActivity(RemoteViewActivity.class).setup().get();

        activity.continueButton.performClick();
        assertNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.velvivel.hexnoderemote"));
    }
}
