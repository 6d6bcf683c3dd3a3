/*
 * Robolectric tests of app installs and removals, driven through CommandDispatcher against a local
 * MdmServer that serves enterprise APKs and logs every file request. setUp enrols the app as
 * device owner, with the server host, UDID and API key in PreferenceStore. Each test dispatches a
 * command and then polls with waitFor, which idles the main looper so that the download and
 * install threads can post their results. Outcomes are read from PackageInstaller sessions,
 * INSTALL_RESULT broadcasts, saved files and the request log. The static helpers are also used by
 * other tests, such as DatabaseHelperTest's use of forgetDatabase.
 */
package app.devicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.util.ReflectionHelpers;

import app.database.DatabaseHelper;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import app.policy.MandatoryAppsPolicy;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.util.IconCache;
import app.util.LauncherLayoutManager;
import mdmserver.MdmServer;

/**
 * Job 1 and uninstall: InstallApplication / RemoveApplication through the dispatcher; download rules.
 * Issue 20: enterprise mandatory apps, the downgrade reinstall, an XAPK bundle from the server.
 */
@RunWith(RobolectricTestRunner.class)
// The stand-in speaks the JVM's TLS, whose set-up fails while Robolectric's Conscrypt provider is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppInstallTest {
    /**
     * Plain bytes that no installer can parse as an APK. Tests that need a readable manifest serve
     * target/resources.ap_ instead.
     */
    private static final byte[] APK = "apk bytes".getBytes();

    private static MdmServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class. Ids 7, 8 and 9 are registered up front, and other
        // tests register their own ids.
        server = MdmServer.start();
        for (String appId : new String[]{"7", "8", "9"}) {
            server.putFile("/getenterpriseapp/?appId=" + appId, APK);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Runs before each test, so every test starts enrolled and with fresh FileProvider roots.
        app = enrolledDeviceOwner(server);
    }

    /** This test's application as an enrolled device owner of the stand-in, storage mounted. */
    static Application enrolledDeviceOwner(MdmServer server) {
        // Must run before any file is shared; otherwise FileProvider would resolve paths against
        // an earlier test's folders.
        forgetFileProviderRoots();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", "udid-1");
        PreferenceStore.getInstance(app).putString("api_key", "key-1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device-owner role is what removeApplicationUninstallsAsDeviceOwner relies on to see
        // the uninstall go through PackageInstaller.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, VelvivelDeviceAdminReceiver.class));
        return app;
    }

    @After
    public void closeDatabase() {
        forgetDatabase();
    }

    @Test
    public void installApplicationDownloadsTheApkAndInstallsItThroughASession() throws Exception {
        DeviceCommand command = dispatch("InstallApplication", "{\"appId\":\"7\",\"identifier\":\"com.example.notes\",\"versionCode\":3}");
        // Acknowledged is returned at dispatch time, before the download finishes, so the install
        // itself is awaited separately.
        assertEquals("Acknowledged", command.buildResponse().getString("Status"));

        // The committed session reports to INSTALL_RESULT.
        waitFor(() -> installResults().size() == 1);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Saved name is identifier + "_VN_" + versionCode + ".apk", here
        // com.example.notes_VN_3.apk.
        File saved = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.notes_VN_3.apk"));
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
        List<JSONObject> requests = requests(server, "7");
        // The second of the two requests is the real download; its recorded fields must carry the
        // API key as a Bearer token and the UDID.
        assertEquals(2, requests.size());
        JSONObject download = requests.get(1);
        assertEquals("Bearer key-1", download.getString("Authorization"));
        assertEquals("udid-1", download.getString("udid"));
    }

    @Test
    public void mandatoryAppsOpenTheStorePageAndInstallTheEnterpriseAppFromTheServer() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        String enterpriseApp = "{\"identifier\":\"com.example.field\",\"type\":\"3\",\"appId\":\"12\",\"versionCode\":\"4\"}";
        server.putFile("/getenterpriseapp/?appId=12", APK);
        dispatch("InstallPolicy", "{\"PayloadContent\":[{\"PayloadType\":\"com.velvivel.mdm.android.mandatoryapps\","
                + "\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\",\"StoreAppList\":[{\"identifier\":"
                + "\"com.example.mail\",\"type\":\"1\"}],\"EnterpriseAppList\":[" + enterpriseApp + "]}]}");

        assertEquals("market://details?id=com.example.mail", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> installResults().size() == 1);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        File saved = new File(MandatoryAppsPolicy.getApkFilePath(new JSONObject(enterpriseApp)));
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
        // No second activity is started, so the enterprise app is installed through a session and
        // not through an installer screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOlderVersionIsInstalledOnceTheInstalledVersionIsUninstalled() throws Exception {
        // The APK: the resource package the build links, a real APK manifest of version 0.
        server.putFile("/getenterpriseapp/?appId=10", Files.readAllBytes(new File("target/resources.ap_").toPath()));
        // Installed version 5 is newer than the command's 0, which makes this a downgrade:
        // uninstall first, then install.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        installed.setLongVersionCode(5);
        shadowOf(app.getPackageManager()).installPackage(installed);
        dispatch("InstallApplication", "{\"appId\":\"10\",\"identifier\":\"com.example.notes\",\"versionCode\":0}");

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // No session may exist until the uninstall reports back; the test then sends
        // STATUS_SUCCESS itself through the receiver the uninstall registered.
        waitFor(() -> shadowOf(installer).getLastUninstalledStatusReceiver("com.example.notes") != null);
        assertEquals(0, installer.getAllSessions().size());
        shadowOf(installer).getLastUninstalledStatusReceiver("com.example.notes").sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.notes")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        waitFor(() -> installResults().size() == 1);
        assertEquals(1, installer.getAllSessions().size());
        // The pending downgrade record must be cleared once its install has started.
        assertTrue(AppInstallHelper.getAppDowngradeSession().isEmpty());
    }

    @Test
    public void anXapkBundleFromTheServerIsExtractedAndItsBaseApkInstalled() throws Exception {
        // The base APK: the resource package the build links, a real APK manifest.
        byte[] baseApk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // Served under a .xapk name, the download is treated as a bundle that is unzipped so its
        // base.apk can be installed.
        server.putFile("/getenterpriseapp/?appId=11", "bundle.xapk", xapk(baseApk));
        dispatch("InstallApplication", "{\"appId\":\"11\",\"identifier\":\"com.example.bundle\",\"versionCode\":2}");

        waitFor(() -> app.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
        // The bundle is extracted into a folder named like the saved file without its extension,
        // here com.example.bundle_VN_2/base.apk.
        File extracted = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.bundle_VN_2"), "base.apk");
        assertArrayEquals(baseApk, Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void anXapkIsInstalledWhenTheCommandGivesNoVersionCode() throws Exception {
        server.putFile("/getenterpriseapp/?appId=13", "bundle.xapk", xapk(Files.readAllBytes(new File("target/resources.ap_").toPath())));
        // No versionCode here; the only requirement is that a session is still created.
        dispatch("InstallApplication", "{\"appId\":\"13\",\"identifier\":\"com.example.bundle\"}");

        waitFor(() -> app.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
    }

    @Test
    public void anXapkWhoseBaseApkCannotBeReadIsRemovedWithoutAnInstall() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Captures any crash on a background thread so the wait can stop early and the assertion
        // can report it. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            server.putFile("/getenterpriseapp/?appId=14", "bundle.xapk", xapk(APK));
            dispatch("InstallApplication", "{\"appId\":\"14\",\"identifier\":\"com.example.bundle\",\"versionCode\":4}");

            File saved = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.bundle_VN_4.xapk"));
            File extracted = new File(MdmUtil.getStoragePath("/EnterpriseApp/", "com.example.bundle_VN_4"));
            // Ends on a crash, or once the Downloads row for the .xapk reads Completed and both
            // the archive and the extracted folder have been deleted.
            waitFor(() -> crash.get() != null || downloadStatus(saved).equals("Completed") && !saved.exists() && !extracted.exists());
            assertNull(crash.get());
            assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void removeApplicationUninstallsAsDeviceOwner() throws Exception {
        DeviceCommand command = dispatch("RemoveApplication", "{\"identifier\":\"com.example.old\"}");

        assertEquals("Acknowledged", command.buildResponse().getString("Status"));
        // A receiver being registered shows that the uninstall was requested through
        // PackageInstaller.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.old"));
    }

    // ---- Rules the installs rest on ----

    @Test
    public void aSecondInstallOfTheSameAppWhileItDownloadsIsDroppedAsDuplicate() throws Exception {
        // File responses wait on this latch, so the second command arrives while the first
        // download is still open.
        CountDownLatch hold = server.holdFiles();
        String data = "{\"appId\":\"8\",\"identifier\":\"com.example.notes\",\"versionCode\":3}";
        dispatch("InstallApplication", data);
        dispatch("InstallApplication", data);
        // Two probes and one download; the second enqueue throws 4352 and is dropped.
        waitFor(() -> requests(server, "8").size() == 3);
        // The pause gives a wrongly accepted second download time to send its request before the
        // files are released.
        Thread.sleep(300);
        hold.countDown();

        waitFor(() -> installResults().size() == 1);
        Thread.sleep(300);
        // Still three requests and one result after another pause, so the duplicate never
        // downloaded or installed.
        assertEquals(3, requests(server, "8").size());
        assertEquals(1, installResults().size());
    }

    @Test
    public void anUnusableUrlIsRetriedWithTheEnterpriseAppUrl() throws Exception {
        DownloadInfo info = new DownloadInfo("Notes", "com.example.notes", "2", false, "9", "com.example.notes", "1", -1);
        new AppDownloadManager(app).installEnterpriseApp(info, "ftp://" + server.host() + "/notes.apk", null);

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(2, requests(server, "9").size());
        Intent installer = shadowOf(app).getNextStartedActivity();
        // In this path the install ends in an activity started with the APK MIME type, not in a
        // session.
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /** An XAPK bundle of com.example.bundle with the given base APK. */
    private static byte[] xapk(byte[] baseApk) throws Exception {
        // The zip is built in memory with manifest.json first, naming the package and a single
        // "base" split stored in base.apk.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"package_name\":\"com.example.bundle\",\"split_apks\":[{\"id\":\"base\",\"file\":\"base.apk\"}]}".getBytes());
            out.putNextEntry(new ZipEntry("base.apk"));
            out.write(baseApk);
        }
        return zip.toByteArray();
    }

    /** The status the download service records for the download into that file; "" before it starts. */
    private String downloadStatus(File file) {
        try (android.database.Cursor c = DatabaseHelper.getInstance(app).query("Downloads", new String[]{"status"},
                "downloadPath = ?", new String[]{file.getPath()}, null, null, null)) {
            // Returns "" while no row exists for that path.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private DeviceCommand dispatch(String type, String data) throws Exception {
        // Wraps the data in a command envelope with the fixed UUID c-1; dispatch must accept it.
        DeviceCommand command = new DeviceCommand(new JSONObject("{\"CommandUUID\":\"c-1\",\"RequestType\":\"" + type
                + "\",\"CommandData\":" + data + "}"));
        assertTrue(new CommandDispatcher(app).dispatch(command));
        return command;
    }

    /** The server's requests for enterprise app appId: ApkDownloader's probe, then the download. */
    static List<JSONObject> requests(MdmServer server, String appId) {
        // The match is exact, so asking for appId 1 does not pick up requests for 12.
        return server.fileRequests().stream().filter(r -> r.optString("uri").equals("/getenterpriseapp/?appId=" + appId))
                .collect(Collectors.toList());
    }

    private List<Intent> installResults() {
        // Robolectric keeps every broadcast the app sent, so this counts all INSTALL_RESULT
        // broadcasts so far.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velvivel.mdm.INSTALL_RESULT".equals(i.getAction())).collect(Collectors.toList());
    }

    /** FileProvider keeps the roots of the first test's files folders, which are per test here. */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Closes and drops the DatabaseHelper singleton and the launcher's hold of it, so that the next test opens its own database. */
    public static void forgetDatabase() {
        // Closing before the reference is dropped releases the open database. The launcher classes
        // keep their own references, so those are cleared too, to stop them reusing the closed
        // one.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        LauncherLayoutManager.database = null;
        IconCache.database = null;
    }

    /** Polls, running the main looper, as the download and install threads post to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s. Each round checks the condition, fails with "timed out" once past
        // the deadline, runs the queued main-looper tasks, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
