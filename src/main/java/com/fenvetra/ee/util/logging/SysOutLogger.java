package com.fenvetra.ee.util.logging;

import java.text.SimpleDateFormat;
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
    public void trace(String message, Throwable t) {
    }

    @Override
    public void debug(String message, Throwable t) {
    }

    @Override
    public void info(String message, Throwable t) {
        print("INFO", message, t);
    }

    @Override
    public void warn(String message, Throwable t) {
        print("WARN", message, t);
    }

    @Override
    public void error(String message, Throwable t) {
        print("ERROR", message, t);
    }

    private void print(String level, String message, Throwable t) {
        System.out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "] " + level + " "
                + name + " - " + message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
