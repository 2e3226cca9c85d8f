package com.calnelor.tower.storage.utils;

/**
 * Splits a file name at its last dot.
 */
public class FilePathUtils {

    public static String getFileNameWithoutSuffix(String fileName) {
        // Only the last dot splits: "a.tar.gz" gives "a.tar", and a name without a dot comes back
        // whole.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The suffix with its dot, such as ".png"; "" when the name has no dot.
     */
    public static String getFileNameSuffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }
}
