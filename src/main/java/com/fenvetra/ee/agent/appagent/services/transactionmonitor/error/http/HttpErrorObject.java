/*
 * Reports an HTTP status as an error, shown as "HTTP Error" followed by the code; the code can be
 * replaced after creation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class HttpErrorObject implements IErrorObject {

    /**
     * Volatile, so a code set by setErrorCode on one thread is seen by toString on another.
     */
    private volatile int errorCode;

    public HttpErrorObject(HttpErrorCodeConfig config, int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setIsTransactionError(boolean isTransactionError) {
    }

    // The error as the controller names it.
    @Override
    public String toString() {
        return "HTTP Error " + errorCode;
    }
}
