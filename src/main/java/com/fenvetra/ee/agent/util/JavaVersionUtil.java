package com.fenvetra.ee.agent.util;

public class JavaVersionUtil {

    private JavaVersionUtil() {
    }

    // Java 8 and older report "1.x" as their specification version
    public static boolean isJava9orHigher() {
        return !System.getProperty("java.specification.version", "1.8").startsWith("1.");
    }
}
