package com.fenvetra.ee.util.string;

public class StringOperations {

    private StringOperations() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * "true" or "false" in any case, trimmed; anything else gives the default.
     */
    public static boolean safeParseBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        String trimmed = s.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return defaultValue;
    }

    public static int safeParseInteger(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 0 when the text is null or not a number.
     */
    public static long safeParseLong(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
