package com.fenvetra.ee.util.logging;

/**
 * The agent's basic logger: a console logger at the start, log4j afterwards.
 */
public interface ILogger {

    void trace(String message);

    void trace(String message, Throwable t);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
