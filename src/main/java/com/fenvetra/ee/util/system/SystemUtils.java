package com.fenvetra.ee.util.system;

/**
 * System properties and environment variables; a lookup that is not allowed gives null.
 */
public class SystemUtils {

    private SystemUtils() {
    }

    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    public static String getenv(String name) {
        try {
            return System.getenv(name);
        } catch (SecurityException e) {
            return null;
        }
    }
}
