package com.fenvetra.ee.util.system;

/**
 * System properties and environment variables; a lookup that is not allowed gives null.
 */
public class SystemUtils {

    private SystemUtils() {
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    public static String getenv(String name) {
        try {
            return System.getenv(name);
        } catch (SecurityException e) {
            return null;
        }
    }
}
