package com.fenvetra.ee.util.io;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Replaces each character unsafe in a file name with '_': "host:8080/a b" becomes "host_8080_a_b".
     */
    public static String sanitizeToValidFilePath(String name) {
        return name == null ? null : name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
