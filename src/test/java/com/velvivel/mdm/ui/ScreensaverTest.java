/*
 * Runs the screensaver and signage features end to end, from policy commands through the scheduler
 * to ScreenSaverActivity. Each test installs or removes a policy through CommandDispatcher against
 * a local MdmServer, then checks the database tables, stored preferences, scheduled alarms and
 * started activities. Time is moved by idling the main looper, while background downloads and
 * reports are awaited in real time. tearDown clears the static scheduler and manager state and the
 * database, so each test starts from nothing.
 */
package com.velvivel.mdm.ui;

import static app.devicemanager.AppInstallTest.forgetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import app.database.DatabaseHelper;
import app.mdm.core.CommandDispatcher;
import app.mdm.core.DeviceCommand;
import app.mdm.core.HexWallpaperManager;
import app.mdm.core.ScreensaverScheduler;
import app.mdm.core.SignageScheduler;
import app.mdm.core.model.screensaver.PlaylistItem;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import com.velvivel.mdm.service.CommunicationService;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import mdmserver.MdmServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

/**
 * Screensaver and signage: the policies by command, the idle start through the scheduler, the
 * player started with the scheduler's intent, and its exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    /**
     * Payload identifier shared by every install and remove, so a removal reaches the policy that
     * install added.
     */
    private static final String COMMON = "com.velvivel.mdm.android.common";
    private static final String SCREENSAVER = "com.velvivel.mdm.android.kioskscreensaver";
    private static final String SIGNAGE = "com.velvivel.mdm.android.digitalsignage";
    private static final String REFRESH_SCREENSAVER = "com.velvivel.mdm.REFRESH_SCREENSAVER";
    /**
     * Music keys spliced into payloads; 77 is the file id the tests serve from the fake server and
     * expect to see requested.
     */
    private static final String MUSIC = "\"PlayBackgroundMusic\":true,\"BackgroundMusicId\":77,\"BackgroundMusicName\":\"music.mp3\"";

    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the shadow environment an external directory, so the storage paths built by
        // MdmUtil can be written.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source gets a 60 s duration with no preparation delay, so video and music
        // players prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A fresh server per test; its host and the UDID are stored where the app reads them for
        // downloads and reports.
        server = MdmServer.start();
        PreferenceStore.getInstance(app).putString("MdmServer", server.host());
        PreferenceStore.getInstance(app).putString("UDID", "udid-test");
    }

    /**
     * Statics outlive a test in the same JVM, so the managers, scheduler instances and flags are
     * reset here, along with the database.
     */
    @After
    public void tearDown() {
        server.stop();
        HexWallpaperManager.screensaverManager = null;
        HexWallpaperManager.signageManager = null;
        ScreensaverScheduler.sInstance = null;
        ScreensaverScheduler.scheduled = false;
        ScreensaverScheduler.cameraInUse = false;
        SignageScheduler.sInstance = null;
        forgetDatabase();
    }

    // Job 1
    @Test
    public void screensaverPolicyStoresPlaylistSettingsAndMusicAndRemovalClearsThem() throws Exception {
        // Serves three bytes under id 77, so the music download succeeds and its stored file has
        // length 3.
        server.serveFile("77", new byte[]{1, 2, 3});
        install(SCREENSAVER, "\"IdleTimeOut\":30,\"Randomise\":true," + MUSIC + ",\"FilesNameList\":["
                + item("u1", "a.png", 1, "") + "," + item("u2", "b.mp4", 0, "") + "]");
        // The music download runs off the main thread, so the test polls the stored status until
        // it reaches 1.
        await(() -> bgm("ScreensaverBgmInfo").optInt("bgmDownloadStatus") == 1);

        // u1 has order 1 and u2 order 0, so the rows read by screensaverOrder come back as u2, u1.
        assertEquals(Arrays.asList("u2", "u1"), uuids("screensaver"));
        JSONObject settings = new JSONObject(PreferenceStore.getInstance(app).getString("screensaverGlobalSettings", ""));
        assertEquals(30, settings.getInt("IdleTimeOut"));
        // The stored settings use the lowercase key randomise, though the payload sent Randomise.
        assertTrue(settings.getBoolean("randomise"));
        assertEquals(Arrays.asList("77"), server.downloadRequests());
        File music = new File(bgm("ScreensaverBgmInfo").getString("bgmPath"));
        assertEquals(3, music.length());
        assertNotNull(alarm(REFRESH_SCREENSAVER));

        // Removal must undo each thing install did: rows, installed flag, music info, music file
        // and refresh alarm.
        remove(SCREENSAVER);
        assertEquals(0, uuids("screensaver").size());
        assertFalse(MdmUtil.isKioskScreensaverInstalled());
        assertEquals("{}", PreferenceStore.getInstance(app).getString("ScreensaverBgmInfo", "{}"));
        assertFalse(music.exists());
        assertNull(alarm(REFRESH_SCREENSAVER));
    }

    // Job 2
    @Test
    public void signagePolicyStoresItsPlaylistAndMusicAndRemovalClearsThem() throws Exception {
        server.serveFile("77", new byte[]{1, 2, 3});
        media("a.png");
        install(SIGNAGE, MUSIC + ",\"FilesNameList\":[" + item("s1", "a.png", 0, "") + "]");
        await(() -> bgm("SignageBgmInfo").optInt("bgmDownloadStatus") == 1);

        assertEquals(Arrays.asList("s1"), uuids("signage"));
        // A signage install writes only to the signage table.
        assertEquals(0, uuids("screensaver").size());
        assertTrue(MdmUtil.isDigitalSignageInstalled());
        assertEquals(Arrays.asList("77"), server.downloadRequests());
        assertNotNull(alarm("com.velvivel.mdm.REFRESH_SIGNAGE"));
        // Signage starts at once, without waiting for the idle delay.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("type", -1));

        remove(SIGNAGE);
        assertEquals(0, uuids("signage").size());
        assertFalse(MdmUtil.isDigitalSignageInstalled());
        assertNull(alarm("com.velvivel.mdm.REFRESH_SIGNAGE"));
    }

    // Job 3
    @Test
    public void screensaverStartsAfterTheIdleDelay() throws Exception {
        // Only a.png is written to disk; install then schedules the screensaver on a 30 s idle
        // timeout.
        media("a.png");
        install(SCREENSAVER, "\"IdleTimeOut\":30,\"FilesNameList\":[" + item("u1", "a.png", 0, "") + "]");

        // At 29 s nothing has started; one more second crosses the timeout.
        idle(29);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSaverActivity.class.getName(), started.getComponent().getClassName());
        // Type 0 marks the screensaver launch, where the signage launch carries 1.
        assertEquals(0, started.getIntExtra("type", -1));
        assertTrue(HexWallpaperManager.isScreensaverActive());
    }

    // Job 4
    @Test
    public void playerShowsThePlaylistInOrderWithMusicAndBlanksAfterTheLoopLimit() throws Exception {
        // gone.png is listed but never written, so the player must skip it and report it.
        server.serveFile("77", new byte[]{1, 2, 3});
        media("a.png");
        media("b.png");
        ScreenSaverActivity activity = start("\"SleepMode\":1,\"SleepLoop\":2," + MUSIC + ",\"FilesNameList\":["
                + item("u0", "gone.png", 0, "") + ","
                + item("u1", "a.png", 1, ",\"totalLoops\":1,\"imageDisplayTime\":2,\"animationEffect\":1,\"playBgm\":true") + ","
                + item("u2", "b.png", 2, ",\"imageDisplayTime\":3") + "]");

        List<String> trace = new ArrayList<>();
        // Samples the player every 250 ms for at most 100 steps, which is 25 s of looper time, and
        // stops early once it pauses into the blank screen.
        for (int i = 0; i < 100 && !activity.paused; i++) {
            // Each step records file name, cycle count and whether music is playing, for example
            // a.png#0 music.
            String step = new File(activity.screensaverItem.path).getName() + "#" + activity.cycleCount
                    + (activity.bgmPlayer != null && activity.bgmPlayer.isPlaying() ? " music" : "");
            // Only changes are kept, so a file showing across several samples adds one entry.
            if (trace.isEmpty() || !trace.get(trace.size() - 1).equals(step)) {
                trace.add(step);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Three passes: a.png twice with the music, then b.png without it; then the screen blanks.
        List<String> pass = Arrays.asList("a.png#0 music", "a.png#1 music", "b.png#0");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            expected.addAll(pass);
        }
        assertEquals(expected, trace);
        assertEquals(View.GONE, activity.imageView.getVisibility());
        // a.png scrolls in, out and in again; b.png fades out and in.
        List<String> transitions = new ArrayList<>();
        // The first five animations cover a.png's three moves and b.png's two fades.
        for (android.view.animation.Animation animation : shadowOf(activity.imageView).getAnimations().subList(0, 5)) {
            transitions.add(animation.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("TranslateAnimation", "TranslateAnimation", "TranslateAnimation", "AlphaAnimation",
                "AlphaAnimation"), transitions);

        // The missing gone.png is reported to the server once.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // Waits a little longer after the first service appears, so a second report would be
        // queued before the test checks there is none.
        Thread.sleep(200);
        Intent report = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        // The queued intent is handed to CommunicationService by hand, since Robolectric only
        // records started services.
        Robolectric.buildService(CommunicationService.class, report).create().startCommand(0, 1);
        await(() -> !server.responses("udid-test").isEmpty());
        assertEquals("com.velvivel.mdm.file.management", server.responses("udid-test").get(0).getString("PayloadType"));
    }

    // Job 5
    @Test
    public void touchEndsTheScreensaverBroadcastsStopAndSchedulesTheNext() throws Exception {
        // This preference is what the stop broadcast is expected to carry back as
        // refreshAfterScreensaver.
        PreferenceStore.getInstance(app).putBoolean("refreshOnScreensaverStop", true);
        media("a.png");
        ScreenSaverActivity activity = start("\"IdleTimeOut\":30,\"FilesNameList\":[" + item("u1", "a.png", 0, "") + "]");

        touch(activity);
        assertTrue(activity.isFinishing());
        assertFalse(HexWallpaperManager.isScreensaverActive());
        Intent stop = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velvivel.screensaver.stop".equals(i.getAction())).findFirst().get();
        assertTrue(stop.getBooleanExtra("refreshAfterScreensaver", false));
        // After the exit the next screensaver is scheduled again, so another 30 s starts it.
        idle(30);
        assertEquals(ScreenSaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 6
    @Test
    public void aTouchOnTheLauncherRestartsTheIdleCountdownAndACameraInUseHoldsTheScreensaverBack() throws Exception {
        media("a.png");
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Adds a camera, so the test can later take it away to stand for the camera being in use.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        install(SCREENSAVER, "\"IdleTimeOut\":30,\"FilesNameList\":[" + item("u1", "a.png", 0, "") + "]");
        LauncherActivity launcher = KioskLauncherTest.startHome().get();

        idle(20);
        // The touch at 20 s restarts the 30 s countdown, so 20 more seconds start nothing.
        touch(launcher);
        idle(20);
        shadowOf(cameras).removeCamera("0");
        // At 30 s after the touch the camera is missing, and the screensaver is held back.
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The camera is released and the user comes back to the kiosk.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        touch(launcher);
        // The second touch restarts the countdown from zero: nothing at 29 s, the screensaver at
        // 30 s.
        idle(29);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        assertEquals(ScreenSaverActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 4, blanked after the sleep time: a launcher stop restarts it with its music; after the exit nothing blanks again
    @Test
    public void aLauncherStopAfterTheBlankRestartsPlayWithTheMusicAndTheExitEndsIt() throws Exception {
        server.serveFile("77", new byte[]{1, 2, 3});
        media("a.png");
        // SleepMode 0 with SleepTime 20 blanks the screen after 20 s, whatever the playlist
        // position.
        ScreenSaverActivity activity = start("\"SleepMode\":0,\"SleepTime\":20," + MUSIC + ",\"FilesNameList\":["
                + item("u1", "a.png", 0, ",\"imageDisplayTime\":5,\"playBgm\":true") + "]");
        assertTrue(activity.bgmPlayer.isPlaying());
        // as on a device, a released player refuses to start
        shadowOf(activity.bgmPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        idle(20);
        assertTrue(activity.paused);

        // The launcher stop broadcast brings the blanked player back, and the music plays again.
        app.sendBroadcast(new Intent("com.velvivel.launcher.stop"));
        idle(1);
        assertFalse(activity.paused);
        assertTrue(activity.bgmPlayer.isPlaying());

        touch(activity);
        assertTrue(activity.isFinishing());
        // After the exit, 20 more seconds do not blank the finished activity again.
        idle(20);
        assertFalse(activity.paused);
    }

    // Job 4, a folder item whose last file is gone: the pass ends there and the next item follows
    @Test
    public void aFolderWhoseLastFileIsGoneMovesOnWhenItsTurnComes() throws Exception {
        media("b.png");
        // A type 3 item names a folder; the two PNGs written into it become its folderItems.
        File folder = new File(MdmUtil.getStoragePath("/Screensaver/", "folder"));
        folder.mkdirs();
        for (String name : new String[]{"x.png", "y.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        install(SCREENSAVER, "\"IdleTimeOut\":5,\"FilesNameList\":[{\"uuid\":\"f1\",\"path\":\"" + folder.getPath()
                + "\",\"type\":3,\"screensaverOrder\":0,\"imageDisplayTime\":2}," + item("u2", "b.png", 1, "") + "]");
        List<PlaylistItem.FolderItem> files = HexWallpaperManager.getScreensaverInstance().getScreensaverList().get(0).folderItems;
        assertEquals(2, files.size());
        // Deletes the folder's last file after install has listed it, so the player only learns of
        // the loss when that file's turn comes.
        new File(files.get(1).path).delete();
        idle(30);
        ScreenSaverActivity activity = Robolectric.buildActivity(ScreenSaverActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        assertEquals(folder.getPath(), activity.screensaverItem.path);
        // After the 2 s display time the folder's pass ends at the missing file, and b.png follows
        // instead of a stall.
        idle(2);
        assertEquals("b.png", new File(activity.screensaverItem.path).getName());
    }

    // Job 4, an item supplied while its file is gone, with repeats: the next item follows at once
    @Test
    public void anItemSuppliedWithItsFileGoneGivesWayToTheNextItem() throws Exception {
        media("a.png");
        media("b.png");
        ScreenSaverActivity activity = start("\"FilesNameList\":[" + item("u1", "a.png", 0, "") + "," + item("u2", "b.png", 1, "") + "]");
        PlaylistItem gone = new PlaylistItem();
        // Built straight, with no file on disk and two loops, to check that repeats do not hold a
        // missing file on screen.
        gone.path = MdmUtil.getStoragePath("/Screensaver/", "gone.png");
        gone.totalLoops = 2;

        // Supplied outside the normal sequence; the activity moves at once to the next playlist
        // item, b.png.
        activity.onScreensaverSupplied(gone);
        assertEquals("b.png", new File(activity.screensaverItem.path).getName());
    }

    // Rules the jobs rest on

    @Test
    public void aMutedVideoPlaysSilentlyInTheVideoView() throws Exception {
        media("clip.mp4");
        // item gives .mp4 names type 1; the muted flag is passed through the extra keys.
        ScreenSaverActivity activity = start("\"FilesNameList\":[" + item("v1", "clip.mp4", 0, ",\"mute\":true") + "]");

        assertEquals(activity.videoView, activity.currentView);
        assertEquals(activity.player, activity.videoView.getPlayer());
        assertEquals(0f, activity.player.getVolume(), 0f);
    }

    @Test
    public void refreshAlarmRetriesAFailedMusicDownload() throws Exception {
        // No file is served yet, so the first music download fails and its status becomes -1.
        install(SCREENSAVER, MUSIC + ",\"FilesNameList\":[]");
        await(() -> bgm("ScreensaverBgmInfo").optInt("bgmDownloadStatus") == -1);

        server.serveFile("77", new byte[]{1, 2, 3});
        // Firing the refresh alarm after the file is served retries the download; idle(0) runs the
        // work the alarm posts.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(REFRESH_SCREENSAVER));
        idle(0);
        await(() -> bgm("ScreensaverBgmInfo").optInt("bgmDownloadStatus") == 1);
        // Both the failed try and the retry asked the server for id 77.
        assertEquals(Arrays.asList("77", "77"), server.downloadRequests());
    }

    @Test
    public void signageIgnoresTouchAndBack() throws Exception {
        media("a.png");
        // The signage install starts the player itself, so its intent is taken from the started
        // activities.
        install(SIGNAGE, "\"FilesNameList\":[" + item("s1", "a.png", 0, "") + "]");
        ScreenSaverActivity activity = Robolectric.buildActivity(ScreenSaverActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        touch(activity);
        // A full back press, down then up, is sent after the touch; neither may end signage.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertTrue(HexWallpaperManager.isSignageActive());
    }

    @Test
    public void aFileMarkedMissingLeavesThePlaylist() throws Exception {
        install(SCREENSAVER, "\"FilesNameList\":[" + item("u1", "a.png", 0, ",\"fileId\":5") + ","
                + item("u2", "b.png", 1, ",\"fileId\":6") + "]");

        // The first argument matches the fileId of u1, which leaves the playlist and leaves only
        // b.png.
        assertTrue(HexWallpaperManager.markFileMissing(5, 0));
        List<app.mdm.core.model.screensaver.PlaylistItem> playlist = HexWallpaperManager.getScreensaverInstance().getScreensaverList();
        assertEquals(1, playlist.size());
        assertEquals("b.png", new File(playlist.get(0).path).getName());
    }

    /** Installs the screensaver and starts ScreenSaverActivity with the intent the scheduler sends. */
    private ScreenSaverActivity start(String keys) throws Exception {
        // The 5 s idle timeout is put before the caller's keys, then 30 s of idle time makes sure
        // the scheduler has started the player; the activity is built from the intent it sent.
        install(SCREENSAVER, "\"IdleTimeOut\":5," + keys);
        await(() -> bgm("ScreensaverBgmInfo").optInt("bgmDownloadStatus") == 1);
        idle(30);
        return Robolectric.buildActivity(ScreenSaverActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds one playlist entry as JSON; more is appended raw, so a non-empty value must begin
     * with a comma, for example ,"imageDisplayTime":3.
     */
    private String item(String uuid, String name, int order, String more) {
        return "{\"uuid\":\"" + uuid + "\",\"path\":\"" + MdmUtil.getStoragePath("/Screensaver/", name)
                + "\",\"type\":" + (name.endsWith(".mp4") ? 1 : 0) + ",\"screensaverOrder\":" + order + more + "}";
    }

    /**
     * Writes a 4x4 PNG under the screensaver storage path whatever the extension, so the file
     * exists for players that check it.
     */
    private void media(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(MdmUtil.getStoragePath("/Screensaver/", name))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** InstallPolicy through the dispatcher; waits for the payload's processing to schedule the player. */
    private void install(String type, String keys) throws Exception {
        dispatch("InstallPolicy", "{\"PayloadType\":\"" + type + "\",\"PayloadIdentifier\":\"" + COMMON
                + "\",\"PayloadDisplayName\":\"Media\"," + keys + "}");
        // Scheduling happens on the main looper, so each check first runs its queued work; the
        // screensaver is done when scheduled is set, signage when its scheduler instance exists.
        await(() -> {
            idle(0);
            return type.equals(SCREENSAVER) ? ScreensaverScheduler.scheduled : SignageScheduler.sInstance != null;
        });
    }

    private void remove(String type) throws Exception {
        dispatch("RemovePolicy", "{\"PayloadType\":\"" + type + "\",\"PayloadIdentifier\":\"" + COMMON + "\"}");
    }

    private void dispatch(String requestType, String payload) throws Exception {
        // Every command uses the fixed CommandUUID c-1 and wraps the payload in a one-element
        // PayloadContent array.
        new CommandDispatcher(app).dispatch(new DeviceCommand(new JSONObject("{\"CommandUUID\":\"c-1\",\"RequestType\":\""
                + requestType + "\",\"CommandData\":{\"PayloadContent\":[" + payload + "]}}")));
    }

    /**
     * Reads a stored music info object, using an empty object when none is stored; a parse failure
     * becomes an unchecked AssertionError so the method can run inside await's lambdas.
     */
    private JSONObject bgm(String key) {
        try {
            return new JSONObject(PreferenceStore.getInstance(app).getString(key, "{}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the table's uuids in screensaverOrder order; an empty table gives an empty list.
     */
    private List<String> uuids(String table) {
        List<String> uuids = new ArrayList<>();
        try (android.database.Cursor cursor = DatabaseHelper.getInstance(app)
                .rawQuery("SELECT uuid FROM " + table + " ORDER BY screensaverOrder")) {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(0));
            }
        }
        return uuids;
    }

    /**
     * Finds the scheduled alarm whose saved intent has the given action, or null when none does.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static void touch(android.app.Activity activity) {
        // A single ACTION_DOWN at (1, 1) is enough to count as user activity in these tests.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void idle(int seconds) {
        // Advances the main looper clock and runs what falls due; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls in real time every 20 ms for up to 10 s, for work on other threads that looper
        // idling cannot drive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
