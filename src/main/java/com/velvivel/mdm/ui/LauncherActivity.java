package com.velvivel.mdm.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.uem.androidtv.R;

import app.devicemanager.AppInstallHelper;
import app.devicemanager.AppItem;
import app.logging.LogUtil;
import app.mdm.core.LauncherAdapter;
import app.mdm.core.RecyclerSwipeCallback;
import app.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kiosk HOME screen: a grid of the kiosk's apps from the stored layout (kioskMainApps), whose
 * icons open, move by dragging and can be removed. It tracks whether it is in the foreground.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        RecyclerView grid = findViewById(R.id.launcherGrid);
        grid.setLayoutManager(new GridLayoutManager(this, Math.max(1, PreferenceStore.getInstance(this).getInt("columnCount", 4))));
        adapter = new LauncherAdapter(this, loadApps(), this);
        grid.setAdapter(adapter);
        new ItemTouchHelper(new RecyclerSwipeCallback(adapter)).attachToRecyclerView(grid);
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
        return new AppInstallHelper(this).getAppList(this, homeApps, "-1");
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
