package app.mdm.core;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * Orders media entries {path, type} by path, so a folder plays in file name order. Entries that
 * failed to parse (null) sort first.
 */
public class WallpaperComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject first, JSONObject second) {
        String firstPath = first == null ? "" : first.optString("path");
        String secondPath = second == null ? "" : second.optString("path");
        return firstPath.compareToIgnoreCase(secondPath);
    }
}
