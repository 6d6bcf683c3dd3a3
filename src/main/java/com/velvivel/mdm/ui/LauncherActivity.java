package com.velvivel.mdm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.uem.androidtv.R;

import app.devicemanager.AppDownloadManager;
import app.devicemanager.AppInstallHelper;
import app.devicemanager.AppItem;
import app.download.DownloadTask;
import app.download.model.ActiveDownloadItem;
import app.logging.LogUtil;
import app.mdm.core.LauncherAdapter;
import app.mdm.core.RecyclerSwipeCallback;
import app.mdm.core.ScreensaverScheduler;
import app.util.DeviceUtils;
import app.util.IconCache;
import app.util.IconRecordSaver;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.util.ShortcutIconLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kiosk HOME screen: a grid of the kiosk's apps from the stored layout (kioskMainApps), whose
 * icons open, move by dragging and can be removed. It tracks whether it is in the foreground,
 * reloads on a launcher refresh, and shows a row under the grid for each kiosk app download.
 */
public class LauncherActivity extends Activity implements LauncherAdapter.RemoveListener {

    public static boolean isActivityInForeground = false;

    @Override
    protected void onResume() {
        super.onResume();
        isActivityInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityInForeground = false;
    }

    /** Kiosk apps whose silent install failed, and those downloaded but not installed yet. */
    public static final List<String> failedInstalls = new CopyOnWriteArrayList<>();
    public static final List<String> completedDownloads = new CopyOnWriteArrayList<>();

    public LauncherAdapter adapter;

    /** A launcher refresh (kiosk policy, kiosk app downloads) and ShortcutIconLoader's icon refresh. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        RecyclerView grid = findViewById(R.id.launcherGrid);
        grid.setLayoutManager(new GridLayoutManager(this, Math.max(1, PreferenceStore.getInstance(this).getInt("columnCount", 4))));
        adapter = new LauncherAdapter(this, new ArrayList<>(), this);
        grid.setAdapter(adapter);
        new ItemTouchHelper(new RecyclerSwipeCallback(adapter)).attachToRecyclerView(grid);
        reload();
        IntentFilter filter = new IntentFilter("com.velvivel.mdm.REFRESH_LAUNCHER");
        filter.addAction("com.velvivel.launcher.refresh.icons");
        MdmUtil.registerNotExported(this, refreshReceiver, filter);
    }

    /** The relaunch of DeviceUtils.refreshKioskState. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reload();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /** Use of the kiosk restarts the idle countdown of an installed screensaver. */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (MdmUtil.isKioskScreensaverInstalled()) {
            ScreensaverScheduler.getInstance().scheduleScreensaver();
        }
    }

    private int taps;
    private long lastTap;

    /** With the kiosk policy's tripleTapMenu, three quick taps on the launcher open the kiosk settings sheet. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && PreferenceStore.getInstance(this).getBoolean("tripleTapMenu", false)) {
            taps = event.getEventTime() - lastTap < 500 ? taps + 1 : 1;
            lastTap = event.getEventTime();
            if (taps == 3) {
                taps = 0;
                TransparentSettingsActivity.launch("statusBar", true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** Reloads the grid and adds a row for each kiosk app download (invokedFrom 4) not shown yet. */
    private void reload() {
        adapter.items.clear();
        adapter.items.addAll(loadApps());
        adapter.notifyDataSetChanged();
        LinearLayout rows = findViewById(R.id.downloadRows);
        for (DownloadTask task : DownloadService.getInstance().getDownloads(4)) {
            if (rows.findViewWithTag(task.downloadId) == null) {
                View row = getLayoutInflater().inflate(R.layout.item_active_download, rows, false);
                row.setTag(task.downloadId);
                rows.addView(row);
                // The row hides itself when its download ends.
                new ActiveDownloadItem(row, task);
            }
        }
    }

    /**
     * The shown home-screen entries of kioskMainApps (not hidden, not inside a folder), as
     * launcher items in kioskAppPosition order.
     */
    private List<AppItem> loadApps() {
        JSONArray homeApps = new JSONArray();
        try {
            JSONArray apps = new JSONArray(PreferenceStore.getInstance(this).getString("kioskMainApps", "[]"));
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (app.optBoolean("showIcon", true) && "-1".equals(app.optString("folderId", "-1"))) {
                    homeApps.put(app);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("LauncherActivity", "loadApps: ", e);
        }
        List<AppItem> items = new AppInstallHelper(this).getAppList(this, homeApps, "-1");
        for (AppItem item : items) {
            if (item.isShortcut() && !item.iconId.isEmpty()) {
                loadShortcutIcon(item);
            } else if (item.category == 2 && item.componentName == null && !AppInstallHelper.installQueue.contains(item.identifier)) {
                // An enterprise app that is not installed is downloaded once the grid shows it.
                AppInstallHelper.installQueue.add(item.identifier);
                item.state = AppItem.DownloadState.DOWNLOADING;
                new AppDownloadManager(this).installKioskEnterpriseApp(item);
            }
        }
        return items;
    }

    /** The shortcut's icon saved in .Thumbnails; a missing one is recorded and fetched, and shows on the fetch's refresh. */
    private void loadShortcutIcon(AppItem item) {
        File saved = new File(Environment.getExternalStorageDirectory(), "Velvivel/.Thumbnails/" + IconCache.getIconFileName(item.iconId, 1));
        if (saved.isFile()) {
            item.icon = DeviceUtils.getDrawableFromFile(saved.getPath());
        } else {
            item.icon = getDrawable(IconCache.getDefaultIconResource(item.type, 0));
            new IconRecordSaver(item.iconId, item.appId, "1").start();
            new ShortcutIconLoader(item.iconId, getApplicationContext(), item.appId, 1).run();
        }
    }

    /** A removed icon stays removed: its entry leaves the stored kioskMainApps. */
    @Override
    public void onItemRemoved(Context context, int position, List<AppItem> items) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        try {
            JSONArray apps = new JSONArray(preferenceStore.getString("kioskMainApps", "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                if (!items.get(position).appId.equals(apps.getJSONObject(i).optString("appId"))) {
                    kept.put(apps.getJSONObject(i));
                }
            }
            preferenceStore.putString("kioskMainApps", kept.toString());
        } catch (Exception e) {
            LogUtil.logError("LauncherActivity", "onItemRemoved: ", e);
        }
    }
}
