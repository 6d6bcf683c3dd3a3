package app.util;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static app.devicemanager.AppInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Environment;

import com.bumptech.glide.Glide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.database.DatabaseHelper;
import mdmserver.MdmServer;

/** Job 5: shortcut icons come from the server with the device's headers and are marked downloaded. */
@RunWith(RobolectricTestRunner.class)
// The stand-in speaks the JVM's TLS, whose set-up fails while Robolectric's Conscrypt provider is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShortcutIconLoaderTest {
    private static MdmServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MdmServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.putFile("/shortcut_icon/?iconId=i-1", png.toByteArray());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", "udid-1");
        PreferenceStore.getInstance(app).putString("api_key", "key-1");
        IconCache.database = null;
        // All-files access, which the icon is written with, is checked on the first external volume.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        forgetDatabase();
        IconCache.database = null;
    }

    @Test
    public void iconIsFetchedWithTheDeviceHeadersSavedAndMarkedDownloaded() throws Exception {
        saveRecord("i-1", "a-1");
        new ShortcutIconLoader("i-1", app, "a-1", 1).run();

        waitFor(() -> status("a-1") == 2);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Velvivel/.Thumbnails/i-1_1.png").isFile());
        assertEquals("com.velvivel.launcher.refresh.icons", shadowOf(app).getBroadcastIntents().get(0).getAction());
        JSONObject request = server.fileRequests().get(0);
        assertEquals("/shortcut_icon/?iconId=i-1", request.getString("uri"));
        assertEquals("Bearer key-1", request.getString("Authorization"));
        assertEquals("udid-1", request.getString("udid"));
        assertEquals(DeviceInfo.getAgentInfo(), request.getString("agent-info"));
    }

    @Test
    public void aFailedFetchMarksTheIconFailed() throws Exception {
        saveRecord("i-2", "a-2");
        new ShortcutIconLoader("i-2", app, "a-2", 1).run();

        waitFor(() -> status("a-2") == 3);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** The kiosk's icon row, status 0, as its saver thread writes it. */
    private static void saveRecord(String iconId, String appId) throws InterruptedException {
        Thread saver = new IconRecordSaver(iconId, appId, "1");
        saver.start();
        saver.join();
    }

    private int status(String appId) {
        try (Cursor cursor = DatabaseHelper.getInstance(app).query("iconTable", new String[]{"downloadStatus"},
                "appId = ?", new String[]{appId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
