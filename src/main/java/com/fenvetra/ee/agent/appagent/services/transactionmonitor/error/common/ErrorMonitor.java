package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the HTTP error code settings (node properties) and reports errors with their transaction.
 */
@Singleton
public class ErrorMonitor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ErrorMonitor.class.getName());
    private static final int DEFAULT_MAX_URLS_KEPT_PER_ERROR_CODE = 100;

    private final TransactionMonitor transactionMonitor;
    private volatile HttpErrorCodeConfig[] httpErrorCodes = new HttpErrorCodeConfig[0];
    private volatile int maxUrlsKeptPerErrorCode = DEFAULT_MAX_URLS_KEPT_PER_ERROR_CODE;
    private volatile ADInteger minErrorCode;
    private volatile ADInteger maxErrorCode;
    private volatile HTTPErrorCodeReporter reporter;

    @Inject
    public ErrorMonitor(IConfigManager configManager, TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * The configured error code ranges, in matching order.
     */
    public HttpErrorCodeConfig[] getHttpErrorCodes() {
        return httpErrorCodes;
    }

    @NodeProperty(key = "http-error-codes", description = "HTTP error code configs, e.g. 500-599:capture-url,404:disabled")
    public void setHttpErrorCodes(String value) {
        httpErrorCodes = HttpErrorCodeConfig.parse(value);
        logger.info("HTTP error code configs: " + Arrays.toString(httpErrorCodes));
    }

    /**
     * A new key, with an empty URL count map, for the given status code.
     */
    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        return new HttpErrorCodeKey(errorCode);
    }

    public int getMaxUrlsKeptPerErrorCode() {
        return maxUrlsKeptPerErrorCode;
    }

    @NodeProperty(key = "max-urls-per-error-code", defaultValue = "100")
    public void setMaxUrlsKeptPerErrorCode(String value) {
        maxUrlsKeptPerErrorCode = StringOperations.safeParseInteger(value, DEFAULT_MAX_URLS_KEPT_PER_ERROR_CODE);
    }

    /**
     * Lowest status code reported; empty means no limit.
     */
    @NodeProperty(key = "http-error-min-code")
    public void setMinErrorCode(String value) {
        minErrorCode = toCode(value);
        applyMinMaxErrors();
    }

    /**
     * Highest status code reported; empty means no limit.
     */
    @NodeProperty(key = "http-error-max-code")
    public void setMaxErrorCode(String value) {
        maxErrorCode = toCode(value);
        applyMinMaxErrors();
    }

    /**
     * The reporter that the min/max settings apply to, now and on each change.
     */
    public void setReporter(HTTPErrorCodeReporter reporter) {
        this.reporter = reporter;
        applyMinMaxErrors();
    }

    /**
     * Hands the error to the calling thread's transaction, which reports it to the controller.
     */
    public void reportError(IErrorObject error) {
        ICurrentTransactionContext transaction = transactionMonitor.getCurrentTransaction();
        if (transaction == null || !transaction.reportError(error)) {
            logger.debug("No transaction took " + error);
        }
    }

    private void applyMinMaxErrors() {
        HTTPErrorCodeReporter current = reporter;
        if (current != null) {
            current.setMinMaxErrors(minErrorCode, maxErrorCode);
        }
    }

    private static ADInteger toCode(String value) {
        int code = StringOperations.safeParseInteger(value, -1);
        return code < 0 ? null : new ADInteger(code);
    }
}
