/*
 * Tests the kiosk shortcut icon download against a local MdmServer that runs for the whole class
 * and serves one 6x5 PNG under icon id i-1. Preferences give the server host, UDID and API key,
 * which the loader turns into request headers. One test follows a kiosk policy through to the
 * launcher and checks the decoded bitmap and the request headers. The other runs the loader for an
 * icon the server lacks and checks that the row is marked failed and no broadcast is sent. The
 * static IconCache.database handle, Glide and the database helper are reset around each test.
 */
package app.util;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static app.devicemanager.AppInstallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.Glide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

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
import com.velvivel.mdm.ui.KioskLauncherTest;
import com.velvivel.mdm.ui.LauncherActivity;
import mdmserver.MdmServer;

/** Kiosk shortcut icons come from the server with the device's headers, are marked downloaded and shown by the launcher. */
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
        // The odd 6x5 size lets the test tell the served image apart from any other drawable once
        // it is decoded.
        ImageIO.write(new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // The key includes the query string, so only a request for exactly iconId=i-1 finds the
        // image.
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
        // The handle is static, so clearing it keeps a database opened by an earlier test from
        // being reused.
        IconCache.database = null;
        // All-files access, which the icon is written with, is checked on the first external volume.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton that would otherwise carry over into the next test.
        Glide.tearDown();
        forgetDatabase();
        IconCache.database = null;
    }

    @Test
    public void aKioskShortcutShowsTheIconTheServerServesAfterTheRefresh() throws Exception {
        KioskLauncherTest.sendKioskPolicy(server, "{\"appId\":\"a-1\",\"type\":8,\"name\":\"Docs\",\"icon_id\":\"i-1\"}");
        LauncherActivity launcher = KioskLauncherTest.startHome().get();

        // Download and display run asynchronously, so the test polls until the row reaches status
        // 2 and the first launcher item holds a bitmap.
        waitFor(() -> status("a-1") == 2 && launcher.adapter.items.get(0).icon instanceof BitmapDrawable);
        Bitmap icon = ((BitmapDrawable) launcher.adapter.items.get(0).icon).getBitmap();
        assertEquals(6, icon.getWidth());
        assertEquals(5, icon.getHeight());
        // The first recorded file request shows the headers the loader sent: the bearer token
        // comes from the api_key preference.
        JSONObject request = server.fileRequests().get(0);
        assertEquals("/shortcut_icon/?iconId=i-1", request.getString("uri"));
        assertEquals("Bearer key-1", request.getString("Authorization"));
        assertEquals(MdmUtil.getUdid(app), request.getString("udid"));
        assertEquals(DeviceInfo.getAgentInfo(), request.getString("agent-info"));
    }

    @Test
    public void aFailedFetchMarksTheIconFailed() throws Exception {
        // The server only has i-1, so fetching i-2 fails.
        saveRecord("i-2", "a-2");
        // run() is called directly, so the loader works on the test thread rather than on one of
        // its own.
        new ShortcutIconLoader("i-2", app, "a-2", 1).run();

        waitFor(() -> status("a-2") == 3);
        // A failed fetch sends no broadcast, so the launcher is not told to refresh.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** The kiosk's icon row, status 0, as its saver thread writes it. */
    private static void saveRecord(String iconId, String appId) throws InterruptedException {
        // The saver is a Thread, and join() makes sure the row exists before the loader looks for
        // it.
        Thread saver = new IconRecordSaver(iconId, appId, "1");
        saver.start();
        saver.join();
    }

    private int status(String appId) {
        try (Cursor cursor = DatabaseHelper.getInstance(app).query("iconTable", new String[]{"downloadStatus"},
                "appId = ?", new String[]{appId}, null, null, null)) {
            // -1 stands for no row, which is never a status the tests wait for.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
