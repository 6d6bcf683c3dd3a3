/*
 * Models one launcher entry, such as a link tile, settings, messages or catalog tile, shortcut or
 * folder, built either from a type code alone or from a JSON record. The JSON constructor fills
 * layout fields for portrait and landscape, then branches on the numeric type to set label and
 * icon. A folder entry also queries the shared launcher database for its children and turns them
 * into nested items through AppInstallHelper. Identity for equals and hashCode is the appId alone,
 * while ordering follows kioskAppPosition. createLaunchIntent turns the stored component into a
 * start intent, consulting device settings for category and task clearing.
 */
package app.devicemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.velvivel.uem.androidtv.R;

import app.database.DatabaseHelper;
import app.logging.ErrorLogger;
import app.util.DeviceUtils;
import app.util.IconCache;
import app.util.LauncherLayoutManager;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppItem implements Comparable {
    public String appId;
    public int type;
    public int position, sortIndex;
    public String identifier;
    public Drawable icon;
    public CharSequence label;
    public CharSequence url;
    public Boolean selected, enabled;
    public ComponentName componentName;
    public String groupKey;
    public String folderName;
    public List<AppItem> folderApps;
    public String shortcutPath;
    public int shortcutType;
    public String openWith;
    public String iconId;
    public String title;
    public boolean showIcon;
    /**
     * Portrait and landscape placement are kept apart, so an item can sit on different pages in
     * each orientation.
     */
    public int page = 0;
    public int landscapePage = 0;

    /**
     * Slot within a page for each orientation; the JSON constructor stores -1 when the key is
     * absent.
     */
    public int gridPosition, landscapeGridPosition;
    public boolean flagged;

    public int kioskAppPosition = 0;
    public int category;
    /**
     * Volatile because it is written and read from different threads; null means the item is
     * neither downloading nor complete.
     */
    public volatile DownloadState state;

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on appId, whatever the type, label or position, and hashCode uses
        // the same field so hash-based sets and maps agree.
        return (obj instanceof AppItem) && ((AppItem) obj).appId.equals(this.appId);
    }

    //Important to override hashCode as well while overloading equals
    @Override
    public int hashCode() {
        return appId.hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        // Orders by kioskAppPosition ascending: an item at 3 compared with one at 5 returns -1, so
        // a sort puts it first; equal positions give 0.
        if (this.getKioskAppPosition() > ((AppItem) obj).getKioskAppPosition()) {
            return 1;
        } else if (this.getKioskAppPosition().equals(((AppItem) obj).getKioskAppPosition())) {
            return 0;
        } else {
            return -1;
        }

    }

    public AppItem(int type) {
        this.type = type;
    }

    public AppItem() {
    }

    public boolean isDownloading() {
        return state == DownloadState.DOWNLOADING;
    }

    public boolean isComplete() {
        return state == DownloadState.COMPLETE;
    }

    public boolean isWidget() {
        return type == 3;
    }

    public boolean isShortcut() {
        return type == 8;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCustomIcon() {
        return type == 2;
    }

    public void setSelected(boolean choice) {
        this.selected = choice;
    }

    /**
     * Returns a boxed Integer, which is why compareTo tests ties with equals rather than ==.
     */
    public Integer getKioskAppPosition() {
        return kioskAppPosition;
    }

    /**
     * Each key falls back to a default when missing: appId becomes "-1", type and category 1, page
     * 0, grid slots -1 and position Integer.MIN_VALUE; folder is stored as folderName.
     */
    public AppItem(Context context, JSONObject app, String folder) {
        identifier = MdmUtil.optJsonString(app, "identifier", "");
        appId = MdmUtil.optJsonString(app, "appId", "-1");
        type = MdmUtil.getJsonInt(app, "type", 1);
        category = MdmUtil.getJsonInt(app, "category", 1);
        showIcon = MdmUtil.getJsonBoolean(app, "showIcon", true);
        position = app.optInt("position", Integer.MIN_VALUE);
        // Items start unselected and enabled; the typed branches below then set label and icon.
        selected = Boolean.FALSE;
        enabled = Boolean.TRUE;
        folderName = folder;
        page = MdmUtil.getJsonInt(app, "page", 0);
        landscapePage = MdmUtil.getJsonInt(app, "landscapePage", 0);
        gridPosition = MdmUtil.getJsonInt(app, "gridPosition", -1);
        landscapeGridPosition = MdmUtil.getJsonInt(app, "landscapeGridPosition", -1);
        kioskAppPosition = MdmUtil.getJsonInt(app, "kioskAppPosition", 0);

        // Link tile: name and url come from JSON, and the icon is loaded from image_file, or is
        // the default icon for the type when that path is empty.
        if (type == 2) {
            label = MdmUtil.optJsonString(app, "name", "");
            url = MdmUtil.optJsonString(app, "url", "");
            String imageFile = MdmUtil.optJsonString(app, "image_file", "");
            if (imageFile.equals("")) {
                icon = context.getResources().getDrawable(IconCache.getDefaultIconResource(type, 0));
            } else {
                icon = DeviceUtils.getDrawableFromFile(imageFile);
            }

        } else if (type == 4) {
            label = MdmUtil.optJsonString(app, "name", "Settings");
            icon = DeviceUtils.getSettingsIcon(context);
            enabled = Boolean.TRUE;

        } else if (type == 5) {
            label = MdmUtil.optJsonString(app, "name", "Messages");
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_message_logo);
            enabled = Boolean.TRUE;
        }
        else if (type == 10) {
            label = MdmUtil.optJsonString(app, "name", "App Catalog");
            icon = AppCompatResources.getDrawable(context, R.mipmap.ic_kiosk_catalog);
            enabled = Boolean.TRUE;

        } else if (type == 8) {
            // Shortcut: only path, shortcut_type, open_with and icon_id are stored; no icon is
            // loaded here.
            label = MdmUtil.optJsonString(app, "name", "");
            shortcutPath = MdmUtil.optJsonString(app, "path", "");
            shortcutType = MdmUtil.getJsonInt(app, "shortcut_type", 0);
            openWith = MdmUtil.optJsonString(app, "open_with", "");
            iconId = MdmUtil.optJsonString(app, "icon_id", "");

        } else if (type == 9) {
            // Folder: this item's own appId is the folderId that its children carry in
            // LauncherLayoutTable.
            label = MdmUtil.optJsonString(app, "name", "New folder");

            // Fetch apps
            LauncherLayoutManager launcherLayoutManager = LauncherLayoutManager.getInstance();
            String folderId = appId;
            if (launcherLayoutManager == null) {
                // Throwing null raises a NullPointerException, so building a folder fails when no
                // layout manager instance exists.
                throw null;
            } else {
                JSONArray folderApp = new JSONArray();
                AppInstallHelper appInstallHelper = new AppInstallHelper(context);

                // The shared database handle is created on first need and reused by later callers.
                if (LauncherLayoutManager.database == null) {
                    LauncherLayoutManager.database = DatabaseHelper.getInstance(context);
                }

                // Any failure, whether in the query or from a row whose appInfo is not valid JSON,
                // stops the read and is logged. Rows already collected are still passed to
                // getAppList.
                // Quotes are doubled so the id stays a single SQL string literal
                try (Cursor cursor = LauncherLayoutManager.database.rawQuery("SELECT appInfo FROM LauncherLayoutTable WHERE folderId = '" + folderId.replace("'", "''") + "'")) {

                    if (cursor.moveToFirst()) {
                        do {
                            int appInfoIndex = cursor.getColumnIndex("appInfo");
                            JSONObject appInfo = new JSONObject(cursor.getString(appInfoIndex));
                            folderApp.put(appInfo);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    ErrorLogger.logException("LauncherUtil", "getFolderAppList", e);
                }

                // Runs even after a read failure, so folderApps holds items for whatever rows were
                // parsed, possibly none.
                folderApps = appInstallHelper.getAppList(context, folderApp, folderId);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("appItem: ").append(identifier).append(" | ");
        sb.append(url).append(" | ");
        sb.append(appId).append(" | ");
        sb.append(type).append(" | ");
        sb.append(selected);
        return sb.toString();
    }

    public Intent createLaunchIntent(Context context) {
        // Builds a main-action intent for componentName; television devices get the leanback
        // launcher category instead of the standard one.
        Intent i = new Intent(Intent.ACTION_MAIN);
        if (MdmUtil.isTelevision(context)) {
            i.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        } else {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // NEW_TASK is needed when the start comes from a context that is not an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.setComponent(componentName);
        // CLEAR_TASK is added when task clearing is on in general, or when blocked-app clearing is
        // on and this item's identifier equals the blocked app package.
        if (DeviceUtils.shouldClearTask(context) || (DeviceUtils.shouldClearTaskForBlockedApp(context) && identifier.equals(DeviceUtils.getBlockedAppPackage(context)))) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (DeviceUtils.shouldClearTaskForBlockedApp(context) && identifier.equals(DeviceUtils.getBlockedAppPackage(context))) {
                // In the blocked-app case, setClearFlagForBlockedApps is stored as false once the
                // flag has been applied.
                PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
                preferenceStore.putBoolean("setClearFlagForBlockedApps", false);
            }
        }
        return i;
    }

    public enum DownloadState {
        DOWNLOADING, COMPLETE
    }
}
