package com.fenvetra.ee.util.string;

public class StringOperations {

    private StringOperations() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    // "true" or "false" in any case, trimmed; anything else gives the default
    public static boolean safeParseBoolean(String s, boolean defaultValue) {
        String t = s == null ? "" : s.trim();
        return t.equalsIgnoreCase("true") || (defaultValue && !t.equalsIgnoreCase("false"));
    }

    public static int safeParseInteger(String s, int defaultValue) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // 0 when the text is null or not a number
    public static long safeParseLong(String s) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
