package com.fenvetra.ee.util.clock;

public class ClockUtils {

    private ClockUtils() {
    }

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
