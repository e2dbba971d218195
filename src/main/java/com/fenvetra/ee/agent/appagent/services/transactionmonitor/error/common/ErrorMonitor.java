package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the HTTP error code settings and reports errors with their transaction.
 */
@Singleton
public class ErrorMonitor {

    @Inject
    public ErrorMonitor() {
    }

    /**
     * The configured error code ranges, in matching order.
     */
    public HttpErrorCodeConfig[] getHttpErrorCodes() {
        throw new UnsupportedOperationException("HTTP error codes: error monitor, error code configs, per-URL counts");
    }

    /**
     * A new key, with an empty URL count map, for the given status code.
     */
    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        return new HttpErrorCodeKey(errorCode);
    }

    public int getMaxUrlsKeptPerErrorCode() {
        throw new UnsupportedOperationException("HTTP error codes: error monitor, error code configs, per-URL counts");
    }

    public void reportError(IErrorObject error) {
        throw new UnsupportedOperationException("HTTP error codes: error monitor, error code configs, per-URL counts");
    }
}
