/*
 * Recursive file-system helpers: deletion walks a tree children first, and sizing sums the lengths
 * of the plain files under a path.
 */
package com.solnevia.android.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file or folder with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteFile(String path) {
        delete(new File(path));
        // The result is checked afresh rather than taken from delete, so a path that never existed
        // also gives true.
        return !new File(path).exists();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Total size in bytes of the files under the folder (or of the file itself).
     */
    public static long getFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
