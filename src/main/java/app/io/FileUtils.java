/*
 * Deletes a directory tree depth first, so each directory is emptied before its own delete, and
 * throws IOException at the first failure.
 */
package app.io;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /** Deletes the directory and everything in it. */
    public static void deleteDirectory(File directory) throws IOException {
        // listFiles gives null for a plain file, so the path is then deleted directly.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    throw new IOException("Cannot delete " + child);
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("Cannot delete " + directory);
        }
    }
}
