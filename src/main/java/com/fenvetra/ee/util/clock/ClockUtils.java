/*
 * Returns the wall-clock time as milliseconds since the epoch, from System.currentTimeMillis.
 */
package com.fenvetra.ee.util.clock;

public class ClockUtils {

    private ClockUtils() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
