package com.fenvetra.ee.agent.util;

public class JavaVersionUtil {

    private JavaVersionUtil() {
    }

    /**
     * Java 8 and older report "1.x" as their specification version, later ones "9", "11", "17"...
     */
    public static boolean isJava9orHigher() {
        String version = System.getProperty("java.specification.version", "1.8");
        return !version.startsWith("1.");
    }
}
