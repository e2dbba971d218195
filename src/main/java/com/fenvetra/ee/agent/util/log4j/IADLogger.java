package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent's logger. The *Params methods fill each "{}" in the message with the next parameter.
 */
public interface IADLogger extends ILogger {

    boolean isDebugEnabled();

    boolean isTraceEnabled();

    void debugParams(String message, Object... params);

    void traceParams(String message, Object... params);
}
