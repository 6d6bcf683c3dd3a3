package app.mdm.core.model.screensaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mdm.core.HexWallpaperManager;

/**
 * One slide of the screensaver or signage playlist: an image (type 0), a video (1) or a folder
 * of media (3). The fields match the columns of the screensaver and signage tables.
 */
public class PlaylistItem {

    /** One media file inside a folder item. */
    public static class FolderItem {
        public String path;
        public int type;
    }

    public String uuid, path, bgColor;
    public int fileId, type;
    public int totalLoops, screensaverOrder, trimFrom, trimTo, imageDisplayTime, animationTime,
            animationEffect, existFlag;
    public boolean playFullVideo, fitToScreen, mute, playBgm;
    public List<FolderItem> folderItems = new ArrayList<>();

    public PlaylistItem() {
    }

    /**
     * Reads one FilesNameList entry of the payload, keyed like the table columns. uuid and path
     * are required; a folder item lists the images and videos directly inside its folder.
     */
    public PlaylistItem(JSONObject json) throws JSONException {
        uuid = json.getString("uuid");
        path = json.getString("path");
        fileId = json.optInt("fileId", -1);
        type = json.optInt("type", 0);
        screensaverOrder = json.optInt("screensaverOrder", 0);
        totalLoops = json.optInt("totalLoops", 0);
        playFullVideo = json.optBoolean("playFullVideo", true);
        trimFrom = json.optInt("trimFrom", 0);
        trimTo = json.optInt("trimTo", -1);
        fitToScreen = json.optBoolean("fitToScreen", false);
        mute = json.optBoolean("mute", false);
        playBgm = json.optBoolean("playBgm", false);
        imageDisplayTime = json.optInt("imageDisplayTime", 10);
        animationTime = json.optInt("animationTime", 1);
        animationEffect = json.optInt("animationEffect", 0);
        bgColor = HexWallpaperManager.getColor(json.optString("bgColor", "#000000"));
        if (type == 3) {
            parseFilesList(HexWallpaperManager.listMediaFiles(
                    Collections.singletonList(new File(path)), 0, 0, true, true));
        }
    }

    /** The folder items as a JSON array string of {path, type}, as stored in filesList. */
    public String filesListToString() {
        JSONArray array = new JSONArray();
        for (FolderItem item : folderItems) {
            try {
                array.put(new JSONObject().put("path", item.path).put("type", item.type));
            } catch (JSONException ignored) {
            }
        }
        return array.toString();
    }

    /** Replaces the folder items with the {path, type} objects of the array. */
    public void parseFilesList(JSONArray array) throws JSONException {
        folderItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            FolderItem item = new FolderItem();
            item.path = object.getString("path");
            item.type = object.optInt("type", 0);
            folderItems.add(item);
        }
    }
}
