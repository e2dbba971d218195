package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * A configured range of HTTP status codes counted as errors, inclusive at both ends. A disabled
 * config marks its codes as not to be reported.
 */
public class HttpErrorCodeConfig {

    // The default error codes: each status from 400 to 599 on its own, with URL capture.
    private static final int FIRST_DEFAULT_ERROR_CODE = 400;
    private static final int LAST_DEFAULT_ERROR_CODE = 599;
    private static final HttpErrorCodeConfig[] STATIC_ERROR_CODES =
            new HttpErrorCodeConfig[LAST_DEFAULT_ERROR_CODE - FIRST_DEFAULT_ERROR_CODE + 1];

    static {
        for (int code = FIRST_DEFAULT_ERROR_CODE; code <= LAST_DEFAULT_ERROR_CODE; code++) {
            STATIC_ERROR_CODES[code - FIRST_DEFAULT_ERROR_CODE] = new HttpErrorCodeConfig(code, code, false, true);
        }
    }

    private final int lowCode;
    private final int highCode;
    private final boolean disabled;
    private final boolean captureURL;

    public HttpErrorCodeConfig(int lowCode, int highCode, boolean disabled, boolean captureURL) {
        this.lowCode = lowCode;
        this.highCode = highCode;
        this.disabled = disabled;
        this.captureURL = captureURL;
    }

    /**
     * The default config for a status code, or null when the code is not a default error code.
     */
    public static HttpErrorCodeConfig getStaticErrorCode(int code) {
        if (code < FIRST_DEFAULT_ERROR_CODE || code > LAST_DEFAULT_ERROR_CODE) {
            return null;
        }
        return STATIC_ERROR_CODES[code - FIRST_DEFAULT_ERROR_CODE];
    }

    public boolean isError(int code) {
        return code >= lowCode && code <= highCode;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isCaptureURL() {
        return captureURL;
    }

    @Override
    public String toString() {
        return "HttpErrorCodeConfig[" + lowCode + "-" + highCode + (disabled ? ", disabled" : "")
                + (captureURL ? ", captureURL" : "") + "]";
    }
}
