package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * An HTTP error code reported with its transaction.
 */
public class HttpErrorObject implements IErrorObject {

    private final HttpErrorCodeConfig config;
    private volatile int errorCode;
    private volatile boolean transactionError;

    public HttpErrorObject(HttpErrorCodeConfig config, int errorCode) {
        this.config = config;
        this.errorCode = errorCode;
    }

    public HttpErrorCodeConfig getConfig() {
        return config;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isTransactionError() {
        return transactionError;
    }

    @Override
    public void setIsTransactionError(boolean isTransactionError) {
        this.transactionError = isTransactionError;
    }

    /**
     * The error as the controller names it, e.g. "HTTP Error 500".
     */
    @Override
    public String toString() {
        return "HTTP Error " + errorCode;
    }
}
