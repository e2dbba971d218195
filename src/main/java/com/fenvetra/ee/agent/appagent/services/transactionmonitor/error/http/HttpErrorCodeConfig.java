/*
 * Holds one inclusive range of HTTP status codes, with a disabled flag and a URL-capture flag.
 * Ranges come from the fixed 400–599 defaults or from parsing a comma-separated setting. isError
 * tests a status against the range, and callers read the flags to decide whether and how to
 * report. Instances cannot change once built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A range of HTTP status codes counted as errors (inclusive); a disabled one is not reported.
 */
public class HttpErrorCodeConfig {

    private static final IADLogger logger = ADLoggerFactory.getLogger(HttpErrorCodeConfig.class.getName());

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

    // The default error codes: each of 400 to 599 on its own, with URL capture.
    public static HttpErrorCodeConfig getStaticErrorCode(int code) {
        // Each default covers a single code, so 404 gives 404-404, and codes outside 400–599 get
        // null.
        return code < 400 || code > 599 ? null : new HttpErrorCodeConfig(code, code, false, true);
    }

    // "low[-high][:disabled][:capture-url]" joined by commas; entries that do not parse are skipped.
    public static HttpErrorCodeConfig[] parse(String value) {
        List<HttpErrorCodeConfig> configs = new ArrayList<HttpErrorCodeConfig>();
        // A null setting yields an empty array.
        for (String entry : value == null ? new String[0] : value.split(",")) {
            String[] parts = entry.trim().split(":");
            // An empty entry, such as one between ",," or one like " :disabled", adds nothing and
            // is not logged.
            if (parts[0].isEmpty()) {
                continue;
            }
            try {
                int dash = parts[0].indexOf('-');
                // A leading dash leaves the low part empty, so "-5" fails to parse and the entry
                // is skipped.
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
                        // Flags are matched exactly and case-sensitively, and any other flag
                        // rejects the whole entry. NumberFormatException from the parses is also
                        // an IllegalArgumentException, so both kinds of failure land in the catch
                        // below. For example, "400-499:capture-url, 503:disabled" gives 400-499
                        // with URL capture and 503-503 disabled.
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
        // Both ends count, so 400-499 matches 400 and 499 but not 500.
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
