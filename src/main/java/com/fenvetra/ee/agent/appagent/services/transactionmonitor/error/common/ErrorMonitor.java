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
 * The HTTP error code settings; reports errors with their transaction.
 */
@Singleton
public class ErrorMonitor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ErrorMonitor.class.getName());

    private final TransactionMonitor transactionMonitor;
    private volatile HttpErrorCodeConfig[] httpErrorCodes = new HttpErrorCodeConfig[0];
    private volatile int maxUrlsKeptPerErrorCode = 100;
    private volatile ADInteger minErrorCode;
    private volatile ADInteger maxErrorCode;
    private volatile HTTPErrorCodeReporter reporter;

    @Inject
    public ErrorMonitor(IConfigManager configManager, TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
        configManager.registerConfigPropertyChangeListener(this);
    }

    public HttpErrorCodeConfig[] getHttpErrorCodes() {
        return httpErrorCodes;
    }

    @NodeProperty(key = "http-error-codes", description = "HTTP error code configs, e.g. 500-599:capture-url,404:disabled")
    public void setHttpErrorCodes(String value) {
        httpErrorCodes = HttpErrorCodeConfig.parse(value);
        logger.info("HTTP error code configs: " + Arrays.toString(httpErrorCodes));
    }

    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        return new HttpErrorCodeKey(errorCode);
    }

    public int getMaxUrlsKeptPerErrorCode() {
        return maxUrlsKeptPerErrorCode;
    }

    @NodeProperty(key = "max-urls-per-error-code", defaultValue = "100")
    public void setMaxUrlsKeptPerErrorCode(int max) {
        maxUrlsKeptPerErrorCode = max;
    }

    // Empty: no limit.
    @NodeProperty(key = "http-error-min-code")
    public void setMinErrorCode(String value) {
        minErrorCode = toCode(value);
        applyMinMaxErrors();
    }

    @NodeProperty(key = "http-error-max-code")
    public void setMaxErrorCode(String value) {
        maxErrorCode = toCode(value);
        applyMinMaxErrors();
    }

    // The min/max settings apply to the reporter now and on each change.
    public void setReporter(HTTPErrorCodeReporter reporter) {
        this.reporter = reporter;
        applyMinMaxErrors();
    }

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
