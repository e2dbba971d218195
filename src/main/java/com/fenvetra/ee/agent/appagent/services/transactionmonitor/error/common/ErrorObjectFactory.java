/*
 * Turns an HTTP error config and a status string into the error object a transaction reports, or
 * into null when nothing should be reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

public class ErrorObjectFactory {

    private ErrorObjectFactory() {
    }

    // Null for no config, a disabled one, or a status that is not a number.
    public static IErrorObject getErrorObject(HttpErrorCodeConfig errorCodeConfig, String errorCode) {
        // Text that cannot be parsed becomes -1, so "404" gives code 404 while "abc" or "-3" both
        // fail the code < 0 test below. The config's range is not checked here.
        int code = StringOperations.safeParseInteger(errorCode, -1);
        if (errorCodeConfig == null || errorCodeConfig.isDisabled() || code < 0) {
            return null;
        }
        return new HttpErrorObject(errorCodeConfig, code);
    }
}
