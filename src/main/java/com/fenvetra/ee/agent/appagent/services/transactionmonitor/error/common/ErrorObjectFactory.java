package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Creates the error objects that the error monitor reports.
 */
public class ErrorObjectFactory {

    private ErrorObjectFactory() {
    }

    /**
     * The error object for an HTTP status matched by the given config, or null when none applies.
     */
    public static IErrorObject getErrorObject(HttpErrorCodeConfig errorCodeConfig, String errorCode) {
        throw new UnsupportedOperationException("HTTP error codes: error monitor, error code configs, per-URL counts");
    }
}
