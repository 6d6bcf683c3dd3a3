package app.devicemanager;

import static app.devicemanager.AppInstallTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.velvivel.mdm.download_manager.helpers.DownloadException;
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
    private static final byte[] APK = "kiosk apk".getBytes();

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
        app = AppInstallTest.enrolledDeviceOwner(server);
    }

    @After
    public void closeDatabase() {
        AppInstallTest.forgetDatabase();
    }

    @Test
    public void kioskAppIsDownloadedAndInstalledAsDeviceOwner() throws Exception {
        new AppDownloadManager(app).installKioskEnterpriseApp(kioskApp("21"));

        waitFor(() -> app.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
        File saved = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.kiosk_VN_1.apk"));
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aFailingKioskDownloadIsTriedThreeTimesThenGivenUp() throws Exception {
        new AppDownloadManager(app).installKioskEnterpriseApp(kioskApp("22"));

        waitFor(() -> Integer.valueOf(3).equals(AppInstallHelper.kioskAppsMap.get("22")));
        Thread.sleep(300);
        // Each try is a probe and a download.
        assertEquals(6, AppInstallTest.requests(server, "22").size());
        assertEquals(1, PreferenceStore.getInstance(app).getInt("numberOfAppsSilentlyDownloading", 0));
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void aDownloadRowShowsProgressAndHidesWhenDone() {
        ActiveDownloadItem item = row();
        ActiveDownloadListener listener = new ActiveDownloadListener("row", item);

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
        new ActiveDownloadListener("failed", failed).onDownloadFailed(new DownloadException(404, "not found"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, failed.getView().getVisibility());
    }

    private ActiveDownloadItem row() {
        DownloadTask task = new DownloadTask(7, "https://" + server.host() + "/getenterpriseapp/?appId=21",
                MdmUtil.getStoragePath("/EnterpriseApp/", ""), "notes.apk");
        task.setTitle("Notes");
        task.status = DownloadStatus.Downloading;
        View view = LayoutInflater.from(app).inflate(R.layout.item_active_download, null);
        return new ActiveDownloadItem(view, task);
    }

    private static AppItem kioskApp(String appId) {
        AppItem item = new AppItem();
        item.appId = appId;
        item.url = "com.example.kiosk";
        item.sortIndex = 1;
        item.state = AppItem.DownloadState.DOWNLOADING;
        return item;
    }
}
