package app.util;

import java.io.File;

/**
 * Locates the media files that were downloaded for the screensaver.
 */
public class FileDownloader {

    /** The file of that name in the Screensaver folder, or null when there is none. */
    public static File getScreensaverFile(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(MdmUtil.getStoragePath("/Screensaver/", name));
        return file.exists() ? file : null;
    }
}
