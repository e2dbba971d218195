package com.fenvetra.ee.util.io;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Replaces every character that is not safe in a file or directory name with '_'.
     * For example "host:8080/a b" becomes "host_8080_a_b". Null stays null.
     */
    public static String sanitizeToValidFilePath(String name) {
        if (name == null) {
            return null;
        }
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
