package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured range of HTTP status codes counted as errors, inclusive at both ends. A disabled
 * config marks its codes as not to be reported.
 */
public class HttpErrorCodeConfig {

    private static final IADLogger logger = ADLoggerFactory.getLogger(HttpErrorCodeConfig.class.getName());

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

    /**
     * Parses configs written as "low[-high][:disabled][:capture-url]", separated by commas, e.g.
     * "500-599:capture-url,404:disabled". Entries that do not parse are logged and skipped.
     */
    public static HttpErrorCodeConfig[] parse(String value) {
        List<HttpErrorCodeConfig> configs = new ArrayList<HttpErrorCodeConfig>();
        for (String entry : value == null ? new String[0] : value.split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts[0].isEmpty()) {
                continue;
            }
            try {
                int dash = parts[0].indexOf('-');
                int low = Integer.parseInt(dash < 0 ? parts[0] : parts[0].substring(0, dash));
                int high = dash < 0 ? low : Integer.parseInt(parts[0].substring(dash + 1));
                boolean disabled = false;
                boolean captureURL = false;
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].equals("disabled")) {
                        disabled = true;
                    } else if (parts[i].equals("capture-url")) {
                        captureURL = true;
                    } else {
                        throw new IllegalArgumentException(parts[i]);
                    }
                }
                configs.add(new HttpErrorCodeConfig(low, high, disabled, captureURL));
            } catch (IllegalArgumentException e) {
                logger.warn("Skipping HTTP error code config [" + entry + "]: " + e.getMessage());
            }
        }
        return configs.toArray(new HttpErrorCodeConfig[0]);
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
