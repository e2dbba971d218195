package com.fenvetra.ee.util.logging;

/**
 * The agent's basic logger: a console logger at the start, log4j afterwards.
 */
public interface ILogger {

    // level is TRACE, DEBUG, INFO, WARN or ERROR; t may be null
    void log(String level, String message, Throwable t);

    default void trace(String message) {
        log("TRACE", message, null);
    }

    default void trace(String message, Throwable t) {
        log("TRACE", message, t);
    }

    default void debug(String message) {
        log("DEBUG", message, null);
    }

    default void debug(String message, Throwable t) {
        log("DEBUG", message, t);
    }

    default void info(String message) {
        log("INFO", message, null);
    }

    default void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    default void warn(String message) {
        log("WARN", message, null);
    }

    default void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    default void error(String message) {
        log("ERROR", message, null);
    }

    default void error(String message, Throwable t) {
        log("ERROR", message, t);
    }
}
