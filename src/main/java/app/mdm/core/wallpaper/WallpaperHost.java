package app.mdm.core.wallpaper;

import app.mdm.core.model.screensaver.PlaylistItem;

/**
 * The screen that plays what HexWallpaperManager.showNextWallpaper supplies.
 */
public interface WallpaperHost {
    void onScreensaverSupplied(PlaylistItem item);

    void exitScreensaver();

    void blankScreen();

    void releaseResources();
}
