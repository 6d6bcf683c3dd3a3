package app.mdm.core.model.screensaver;

/**
 * Playlist-wide settings of the screensaver or signage, read by
 * HexWallpaperManager.getGlobalSettings. The defaults are those of a payload that sets nothing.
 */
public class GlobalSettings {
    /** Percent, -1 leaves the brightness as it is. */
    public int brightness = -1;
    /** 0 auto, 1 portrait, 2 landscape, anything else leaves it. */
    public int screenOrientation = -1;
    /** 0 blanks after sleepTime seconds, 1 stops after sleepLoop loops, -1 never. */
    public int sleepMode = -1;
    public int sleepLoop = -1;
    public int sleepTime = -1;
    public int idleTimeout = 10;
    public boolean fitToScreen, ignoreBatterySaver, muteVideo, playBackgroundMusic, randomise,
            pauseDuringPlaybacks;

    public GlobalSettings() {
    }
}
