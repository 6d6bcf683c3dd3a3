/*
 * Drives the launcher end to end against a local MDM server that is started once for the class. A
 * kiosk policy names an enterprise app, the launcher downloads it while a row in its downloadRows
 * list shows progress, and the finished file opens a package installer session. A second test
 * points the policy at an app the server does not host and checks that the tries stop at three. A
 * third drives a download listener by hand to check a row's texts. Each test enrolls a device
 * owner first and drops the database afterwards, so tests share only the server and its hosted
 * file.
 */
package app.devicemanager;

import static app.devicemanager.AppInstallTest.waitFor;
import static com.velvivel.mdm.ui.KioskLauncherTest.sendKioskPolicy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivel.mdm.download_manager.helpers.DownloadException;
import com.velvivel.mdm.ui.KioskLauncherTest;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.uem.androidtv.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

import app.download.DownloadTask;
import app.download.model.ActiveDownloadItem;
import app.download.model.ActiveDownloadListener;
import app.download.model.DownloadFile;
import app.download.model.DownloadProgress;
import app.download.state.DownloadStatus;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import mdmserver.MdmServer;

/** Issue 12 job 3 (kiosk install with retries) and job 7 (download rows); the XAPK install is in AppInstallTest. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KioskInstallAndDownloadRowTest {
    /** More than one read of the download (8 KB), so the row shows progress before the end. */
    private static final byte[] APK = new byte[40000];

    /**
     * Shared by every test in the class. It is started and given the file for appId 21 before the
     * first test and stopped after the last. Nothing is put for appId 22, which is how the second
     * test gets an app the server lacks.
     */
    private static MdmServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MdmServer.start();
        server.putFile("/getenterpriseapp/?appId=21", APK);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Each test starts from a freshly enrolled device owner that talks to the shared server.
        app = AppInstallTest.enrolledDeviceOwner(server);
    }

    @After
    public void closeDatabase() {
        // Dropping the database after each test keeps one test's download and install records from
        // reaching the next.
        AppInstallTest.forgetDatabase();
    }

    @Test
    public void theLauncherDownloadsAnEnterpriseKioskAppShowingItsRowAndInstallsIt() throws Exception {
        // While this latch is up, the server holds back file bytes, so the row can be seen before
        // any progress arrives; counting it down releases them.
        java.util.concurrent.CountDownLatch hold = server.holdFiles();
        sendKioskPolicy(server, kioskApp("21", "Field"));
        LauncherActivity launcher = KioskLauncherTest.startHome().get();
        assertEquals("Field", launcher.adapter.items.get(0).label.toString());

        // The enqueued download refreshes the launcher, which adds its row.
        LinearLayout rows = launcher.findViewById(R.id.downloadRows);
        // Two requests for appId 21 are one try's probe and download, so the download is under way
        // and its row is bound.
        waitFor(() -> rows.getChildCount() == 1 && AppInstallTest.requests(server, "21").size() == 2);
        View row = rows.getChildAt(0);
        assertEquals("Field", ((TextView) row.findViewById(R.id.adi_title)).getText().toString());
        // Real-time pause that gives the background download time to reach the held bytes before
        // the clock is moved.
        Thread.sleep(300);
        // A second passes on the download's clock before the file's bytes come, so its first read reports progress.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        hold.countDown();
        TextView percent = row.findViewById(R.id.adi_progress_percent);
        // Runs main-looper tasks one at a time, for up to ten seconds, and stops at the first
        // progress text. Draining the whole queue with idle() could also run the completion that
        // hides the row, and the visibility check below would then fail.
        for (long end = System.currentTimeMillis() + 10000; percent.getText().length() == 0 && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The pattern accepts only 1% to 99%, so the text must come from a mid-download read, not
        // from the start or the end.
        assertTrue(percent.getText().toString().matches("[1-9][0-9]?%"));
        assertEquals(View.VISIBLE, row.getVisibility());

        // Completion hides the row, and the install then opens exactly one installer session.
        waitFor(() -> row.getVisibility() == View.GONE);
        waitFor(() -> app.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
        // The file name is built from the policy's identifier and version: com.example.app21 with
        // versionCode 1 gives com.example.app21_VN_1.apk.
        File saved = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.app21_VN_1.apk"));
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aKioskAppTheServerLacksIsTriedThreeTimesThenGivenUp() throws Exception {
        sendKioskPolicy(server, kioskApp("22", "Missing"));
        LauncherActivity launcher = KioskLauncherTest.startHome().get();

        // The map's value for appId 22 counts tries, so waiting for 3 means the last try has run.
        waitFor(() -> Integer.valueOf(3).equals(AppInstallHelper.kioskAppsMap.get("22")));
        // Lets any extra request arrive before the counts below are read, so a fourth try would
        // show.
        Thread.sleep(300);
        // Each try is a probe and a download; the launcher's refreshes hand it over no more.
        assertEquals(6, AppInstallTest.requests(server, "22").size());
        assertEquals(1, PreferenceStore.getInstance(app).getInt("numberOfAppsSilentlyDownloading", 0));
        // An app that was given up on opens no installer session.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Issue 24: a try that ended before the launcher bound its row leaves no row behind.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = launcher.findViewById(R.id.downloadRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(View.GONE, rows.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void aDownloadRowShowsProgressAndHidesWhenDone() {
        // The listener is driven directly with chosen values, without a running download.
        ActiveDownloadItem item = row();
        ActiveDownloadListener listener = new ActiveDownloadListener("row", item);

        // 786432 of 1572864 bytes is half, giving 50% and a progress of 50. 786432 / 1024 shows as
        // 768.0 KB, 1572864 / 1048576 as 1.5 MB, and 1536 bytes a second as 1.5 KB/s.
        listener.onProgressChange(new DownloadProgress(786432, 1572864, 1536));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notes", item.getTitle().getText().toString());
        assertEquals("50%", item.getPercentText().getText().toString());
        assertEquals("768.0 KB/1.5 MB", item.getSizeText().getText().toString());
        assertEquals("1.5 KB/s", item.getSpeedText().getText().toString());
        assertEquals(50, item.getProgressBar().getProgress());

        listener.onDownloadComplete(new DownloadFile("notes.apk"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, item.getView().getVisibility());

        ActiveDownloadItem failed = row();
        // A failed download hides its row just as a finished one does.
        new ActiveDownloadListener("failed", failed).onDownloadFailed(new DownloadException(404, "not found"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, failed.getView().getVisibility());
    }

    /**
     * Builds a row from the real row layout, bound to a task for the hosted file that is titled
     * Notes and marked Downloading.
     */
    private ActiveDownloadItem row() {
        DownloadTask task = new DownloadTask(7, "https://" + server.host() + "/getenterpriseapp/?appId=21",
                MdmUtil.getStoragePath("/EnterpriseApp/", ""), "notes.apk");
        task.setTitle("Notes");
        task.status = DownloadStatus.Downloading;
        View view = LayoutInflater.from(app).inflate(R.layout.item_active_download, null);
        ActiveDownloadItem item = new ActiveDownloadItem(view, task);
        // The service does not hold this task, so the row starts hidden; shown, it stands for a running download's row.
        view.setVisibility(View.VISIBLE);
        return item;
    }

    /** A kiosk enterprise app (category 2), not installed, that the server hosts by appId. */
    private static String kioskApp(String appId, String name) {
        // Policy JSON for one app. The identifier reuses the appId, so each appId gets its own
        // package name and saved file name.
        return "{\"appId\":\"" + appId + "\",\"type\":1,\"category\":2,\"identifier\":\"com.example.app" + appId
                + "\",\"name\":\"" + name + "\",\"versionCode\":1}";
    }
}
