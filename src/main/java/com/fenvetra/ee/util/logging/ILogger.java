package com.fenvetra.ee.util.logging;

/**
 * The agent's basic logger: a console logger at the start, log4j afterwards.
 */
public interface ILogger {

    void trace(String message, Throwable t);

    void debug(String message, Throwable t);

    void info(String message, Throwable t);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);

    default void trace(String message) {
        trace(message, null);
    }

    default void debug(String message) {
        debug(message, null);
    }

    default void info(String message) {
        info(message, null);
    }

    default void warn(String message) {
        warn(message, null);
    }

    default void error(String message) {
        error(message, null);
    }
}
