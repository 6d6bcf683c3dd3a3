/*
 * Robolectric tests that build kiosk, mandatory-apps and wallpaper payloads as JSON fragments,
 * push them through the command dispatcher via send, and then read back what the app did. The
 * results are checked in several places: the preference store, the kiosk browser's content
 * provider, a freshly built launcher's adapter, and the broadcasts and activity starts that the
 * shadow application records. Wallpaper tests start a local MdmServer that serves generated PNG
 * bytes, and they poll until the asynchronous download has finished. The test thread and the app
 * share static state in Wallpapers.set and TouchBlockReceiver.blockingView.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import app.devicemanager.AppItem;
import app.util.PreferenceStore;
import com.velvivel.mdm.HexContentProvider;
import com.velvivel.mdm.receivers.TouchBlockReceiver;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.RingActivity;
import com.velvivel.mdm.ui.WebViewActivity;
import com.velvivel.uem.androidtv.R;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Kiosk, mandatory apps and wallpaper payloads installed and removed through the dispatcher, as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class KioskPoliciesTest {
    /**
     * COMMON is the identifier every payload here is sent under, while KIOSK and MANDATORY are
     * payload types; removals reuse the same type and identifier with no other keys.
     */
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String KIOSK = "com.velvivel.android.kiosk";
    private static final String MANDATORY = "com.velvivel.mdm.android.mandatoryapps";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = PreferenceStore.getInstance(app);

    @Before
    public void setUp() {
        // Runs before each test so that Robolectric reports an external storage directory named
        // sdcard to code that asks for one.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void kioskPolicyIsStoredForLauncherAndBrowserAndRemovalUndoesIt() throws Exception {
        // Keys are spelled as the server sends them, "kisok_pw" included; the second main app
        // names folderId "f", the appId of the first entry, which is why the launcher shows Wiki
        // inside the Work item.
        send("InstallPolicy", KIOSK, "\"kisok_pw\":\"1234\",\"showToolbar\":true,\"floatingSettingsEnabled\":true,"
                + "\"KioskWebUrls\":{\"WHITELIST\":[\"portal.example.org\"],\"BLACKLIST\":[\"bad.example.org\"]},"
                + "\"kioskMainApps\":[{\"appId\":\"f\",\"type\":9,\"name\":\"Work\"},"
                + "{\"appId\":\"w\",\"type\":2,\"name\":\"Wiki\",\"url\":\"https://wiki.example.org\",\"folderId\":\"f\"}]");

        assertTrue(prefs.getBoolean("hasKioskPolicy", false));
        assertEquals("1234", prefs.getString("kioskPassword", ""));
        assertEquals("[\"portal.example.org\"]", webFilter("whitelist_url"));
        assertEquals("[\"bad.example.org\"]", webFilter("blacklist_url"));
        // The browser settings row keeps showToolbar but not kioskMainApps, so the main apps reach
        // the launcher only.
        JSONObject browser = new JSONObject(query("browserSettings", null));
        assertTrue(browser.getBoolean("showToolbar"));
        assertFalse(browser.has("kioskMainApps"));
        AppItem folder = launcherItems().get(0);
        assertEquals("Work", folder.label.toString());
        assertEquals("Wiki", folder.folderApps.get(0).label.toString());
        // broadcasts counts every matching intent sent since the test began, so this is 1 after
        // the install and 2 after the removal below.
        assertEquals(1, broadcasts("com.velvivel.mdm.WEB_FILTER_UPDATED"));
        // findFirst().get() throws if no POLICY_APPLIED broadcast was sent, which fails the test
        // before the extra is read.
        Intent applied = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velvivel.mdm.POLICY_APPLIED".equals(i.getAction())).findFirst().get();
        assertTrue(applied.getBooleanExtra("floatingIconStatus", false));

        send("RemovePolicy", KIOSK, "");
        assertFalse(prefs.getBoolean("hasKioskPolicy", true));
        // The removal deletes the row rather than emptying it, because query returns null only
        // when no row matches.
        assertNull(webFilter("whitelist_url"));
        assertNull(query("browserSettings", null));
        assertTrue(launcherItems().isEmpty());
        assertEquals(2, broadcasts("com.velvivel.mdm.WEB_FILTER_UPDATED"));
        assertNull(new ConfigFetcher().fetchPolicy(COMMON, KIOSK));
    }

    @Test
    public void mandatoryAppsAreSentToInstallAndRemovedAppsUninstalled() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        // com.example.mail is both installed and listed for removal; the expected starts below
        // contain no package: URI for it, so only com.example.old is uninstalled here.
        send("InstallPolicy", MANDATORY, "\"StoreAppList\":[{\"identifier\":\"com.example.mail\",\"type\":\"1\",\"isremovable\":true}],"
                + "\"EnterpriseAppList\":[{\"identifier\":\"com.example.field\",\"type\":\"3\",\"versionCode\":\"7\"}],"
                + "\"RemovedAppList\":[{\"identifier\":\"com.example.old\"},{\"identifier\":\"com.example.mail\"}]");
        // The expected order is install order: store app, enterprise app, then the uninstall.
        // startedUris drains the queue, so the next check sees only starts made after this one.
        assertEquals(List.of("market://details?id=com.example.mail", "market://details?id=com.example.field",
                "package:com.example.old"), startedUris());

        send("RemovePolicy", MANDATORY, "");
        // Of the two installed apps, only com.example.mail carries isremovable true, and only it
        // is uninstalled when the policy is removed.
        assertEquals(List.of("package:com.example.mail"), startedUris());
        assertEquals("", prefs.getString("mandatoryAppsPolicyPayload", ""));
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void wallpaperIsDownloadedFromTheServerAndSetOnHomeAndLockScreens() throws Exception {
        MdmServer server = MdmServer.start();
        try {
            // Points the app at the local server, which is how the downloads below reach it.
            prefs.putString("MdmServer", server.host());
            server.serveFile("img-1", png());
            server.serveFile("img-2", png());
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            // The home image comes by its URL; the lock image's URL is unusable, so it is fetched by its id.
            send("InstallPolicy", "com.velvivel.android.wallpaper", "\"MobileImgUrl\":\"https://" + server.host()
                    + "/downloadfile/?fileId=img-1\",\"MobileImgId\":\"img-1\",\"LockScreenMobileImgUrl\":\"img-2\","
                    + "\"LockScreenMobileImgId\":\"img-2\"");

            // Polls at most 100 times with 100 ms sleeps, about 10 s, until both screens have a
            // bitmap and the applied broadcast has been seen; a timeout does not fail the test
            // here, but the assertions that follow do.
            for (int i = 0; i < 100 && (Wallpapers.set.size() < 2 || broadcasts("com.velvivel.WALLPAPER_APPLIED") == 0); i++) {
                Thread.sleep(100);
            }
            assertNotNull(Wallpapers.set.get(WallpaperManager.FLAG_SYSTEM));
            assertNotNull(Wallpapers.set.get(WallpaperManager.FLAG_LOCK));
            assertEquals("img-1", prefs.getString("WallpaperID", ""));
            assertEquals("img-2", prefs.getString("LockScreenWallpaperID", ""));
            assertEquals(1, broadcasts("com.velvivel.WALLPAPER_APPLIED"));
            // The lock image's URL field holds only "img-2", so a request for img-2 shows it was
            // fetched by its id.
            assertTrue(server.downloadRequests().containsAll(List.of("img-1", "img-2")));
        } finally {
            server.stop();
        }
    }

    /** A new image given by its ID alone (the URL is optional) replaces the earlier wallpaper file, on a phone and on a tablet. */
    @Test
    @Config(shadows = Wallpapers.class)
    public void phoneWallpaperGivenByIdAloneReplacesTheEarlierOne() throws Exception {
        replaceWallpaperById("Mobile");
    }

    @Test
    @Config(shadows = Wallpapers.class, qualifiers = "large")
    public void tabletWallpaperGivenByIdAloneReplacesTheEarlierOne() throws Exception {
        // The large qualifier makes the device a tablet, which reads the Tab-prefixed keys instead
        // of the Mobile ones.
        replaceWallpaperById("Tab");
    }

    private void replaceWallpaperById(String device) throws Exception {
        MdmServer server = MdmServer.start();
        try {
            prefs.putString("MdmServer", server.host());
            server.serveFile("img-1", png());
            server.serveFile("img-3", png());
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            send("InstallPolicy", "com.velvivel.android.wallpaper", "\"" + device + "ImgUrl\":\"https://" + server.host()
                    + "/downloadfile/?fileId=img-1\",\"" + device + "ImgId\":\"img-1\"");
            awaitWallpaperId("img-1");
            // The second payload carries only the id key and no URL, so the download of img-3 must
            // be built from the id; the check on downloadRequests confirms this.
            send("InstallPolicy", "com.velvivel.android.wallpaper", "\"" + device + "ImgId\":\"img-3\"");
            awaitWallpaperId("img-3");
            assertEquals("img-3", prefs.getString("WallpaperID", ""));
            assertTrue(server.downloadRequests().contains("img-3"));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns after about 10 s even if the id never shows up; the caller's own assertions then
     * catch the failure.
     */
    private void awaitWallpaperId(String id) throws InterruptedException {
        for (int i = 0; i < 100 && !id.equals(prefs.getString("WallpaperID", "")); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void touchDisabledKioskBlocksTouchWhenTheRingScreenLeavesAndFreesItWhenItStarts() throws Exception {
        // Grants overlay permission so that the touch blocker is able to add its view to the
        // window manager.
        ShadowSettings.setCanDrawOverlays(true);
        send("InstallPolicy", KIOSK, "\"disableTouch\":true");
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        ActivityController<RingActivity> ring = Robolectric.buildActivity(RingActivity.class).setup();

        // Pausing the ring screen is the trigger for blocking; idling the main looper runs the
        // work that adds the overlay.
        ring.pause();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = TouchBlockReceiver.blockingView;
        assertTrue(windows.getViews().contains(overlay));

        // Restarting the ring screen frees touch again; the 300 ms idle lets delayed main-looper
        // work run, after which the view is gone and the static field is null.
        ring.stop().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(windows.getViews().contains(overlay));
        assertNull(TouchBlockReceiver.blockingView);
    }

    // Faults the jobs rest on

    /** Android 14 refuses a receiver for app broadcasts registered without an export flag (Robolectric checks on request). */
    @Test
    public void kioskBrowserRegistersItsReceiversAsAndroid14RequiresAndHidesBarsOnAFilterUpdate() throws Exception {
        // Enables Robolectric's receiver export-flag check for this test only, and the finally
        // block clears it again so later tests run without it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            send("InstallPolicy", KIOSK, "\"webViewFullScreen\":false");
            Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "https://portal.example.org/");
            WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // With webViewFullScreen false neither bar flag is set; after the update both are, on
            // the same activity instance, so its registered receiver is what applies the change.
            assertEquals(0, browser.getWindow().getDecorView().getSystemUiVisibility() & bars);

            send("InstallPolicy", KIOSK, "\"webViewFullScreen\":true");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(bars, browser.getWindow().getDecorView().getSystemUiVisibility() & bars);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** A filter update that turns the refresh on reloads the open page once per its interval, not in a loop. */
    @Test
    public void filterUpdateThatTurnsTheRefreshOnReloadsThePageOncePerInterval() throws Exception {
        send("InstallPolicy", KIOSK, "\"refreshWebApp\":false");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "https://portal.example.org/");
        WebView page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webview);

        // An interval of 2 matches a two-minute period: no reload after 119 s, and exactly one
        // after 239 s, since a second reload would only fall at 240 s.
        send("InstallPolicy", KIOSK, "\"refreshWebApp\":true,\"webAppRefreshInterval\":2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(0, shadowOf(page).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    /** Sends one payload of this type under the common identifier, as the server does, and expects it acknowledged. */
    private void send(String requestType, String payloadType, String keys) throws Exception {
        // Delegates to NetworkPoliciesTest so that both test classes build and dispatch commands
        // the same way.
        NetworkPoliciesTest.send(requestType, NetworkPoliciesTest.payload(payloadType, COMMON, keys));
    }

    /** The payload column of the first row, read through the kiosk browser's provider; null without rows. */
    private String query(String table, String key) {
        // A null key selects no filter, so the result is the first row of the whole table;
        // otherwise the row whose key column equals the key.
        try (Cursor cursor = app.getContentResolver().query(HexContentProvider.getTableUri(app, table), new String[]{"payload"},
                key == null ? null : "key = ?", key == null ? null : new String[]{key}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private String webFilter(String key) {
        return query("webfilter", key);
    }

    private List<AppItem> launcherItems() {
        // Builds and sets up a new LauncherActivity on each call, so its adapter items reflect
        // whatever policy is stored at that moment.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get().adapter.items;
    }

    private long broadcasts(String action) {
        // Copies the recorded broadcasts before streaming them, and counts only those whose action
        // matches exactly.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).count();
    }

    private List<String> startedUris() {
        List<String> uris = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Inserting each URI at index 0 reverses the order in which the shadow hands the
            // starts back; a start with no data is recorded as "null".
            uris.add(0, String.valueOf(intent.getData()));
        }
        return uris;
    }

    /**
     * Robolectric's own ShadowWallpaperManager names a class android-all 15 lacks, so this one keeps
     * the bitmaps set for the home (FLAG_SYSTEM) and lock (FLAG_LOCK) screens.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Keyed by FLAG_SYSTEM or FLAG_LOCK; it is a ConcurrentHashMap because the test thread
         * polls it while wallpaper code may write it from another thread.
         */
        static final Map<Integer, Bitmap> set = new ConcurrentHashMap<>();

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean allowBackup, int which) {
            // A which carrying both bits, FLAG_SYSTEM | FLAG_LOCK, stores the same bitmap under
            // both keys; a bit that is absent leaves that key's earlier bitmap in place.
            for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & flag) != 0) {
                    set.put(flag, bitmap);
                }
            }
            // Returns 1, a nonzero result, so that callers read the call as having set a
            // wallpaper.
            return 1;
        }

        /**
         * Left empty so that the call does nothing in the test.
         */
        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
        }
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes an 8 by 8 all-black RGB image with the JDK's ImageIO, giving the server real PNG
        // bytes that decode as a bitmap.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
