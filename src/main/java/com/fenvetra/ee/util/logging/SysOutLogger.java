package com.fenvetra.ee.util.logging;

import java.util.Date;

/**
 * Prints info, warn and error messages to the console; trace and debug are dropped.
 */
public class SysOutLogger implements ILogger {

    private final String name;

    public SysOutLogger(String name) {
        this.name = name;
    }

    @Override
    public void log(String level, String message, Throwable t) {
        if (!level.equals("TRACE") && !level.equals("DEBUG")) {
            System.out.printf("[%tF %<tT,%<tL] %s %s - %s%n", new Date(), level, name, message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
