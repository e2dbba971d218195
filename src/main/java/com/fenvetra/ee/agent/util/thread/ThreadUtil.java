package com.fenvetra.ee.agent.util.thread;

public class ThreadUtil {

    private ThreadUtil() {
    }

    // Standard error still works while logging shuts down
    public static void printStackTrace(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
    }
}
