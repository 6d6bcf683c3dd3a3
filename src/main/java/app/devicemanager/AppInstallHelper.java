package app.devicemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.MdmUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App install state and the kiosk app list built from the kiosk payload.
 */
public class AppInstallHelper {

    private static final String TAG = "AppInstallHelper";

    /**
     * Identifiers of kiosk apps waiting to be installed; a new kiosk policy starts it afresh.
     */
    public static final List<String> installQueue = new CopyOnWriteArrayList<>();

    public final Context context;

    public AppInstallHelper(Context context) {
        this.context = context;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            VelvivelApplication.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launcher items for the given kiosk entries, ordered by kioskAppPosition. Apps (type 1) get
     * their launch component, label and icon from the package manager; those not installed or
     * without a launcher activity are left out.
     */
    public List<AppItem> getAppList(Context context, JSONArray apps, String folderId) {
        List<AppItem> items = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) {
                continue;
            }
            try {
                AppItem item = new AppItem(context, app, folderId);
                if (item.type == 1) {
                    Intent launch = MdmUtil.isTelevision(context)
                            ? pm.getLeanbackLaunchIntentForPackage(item.identifier)
                            : pm.getLaunchIntentForPackage(item.identifier);
                    if (launch == null || launch.getComponent() == null) {
                        continue;
                    }
                    ApplicationInfo info = pm.getApplicationInfo(item.identifier, 0);
                    item.componentName = launch.getComponent();
                    item.label = pm.getApplicationLabel(info);
                    item.icon = pm.getApplicationIcon(info);
                }
                items.add(item);
            } catch (Exception e) {
                LogUtil.logError(TAG, "getAppList: ", e);
            }
        }
        Collections.sort(items);
        return items;
    }
}
