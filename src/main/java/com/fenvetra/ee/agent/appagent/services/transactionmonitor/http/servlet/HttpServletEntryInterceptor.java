/*
 * Starts a business transaction when HttpServlet.service(ServletRequest, ServletResponse) is
 * entered with no transaction current on the thread, and carries it to the end of the call in an
 * Entry. onMethodBeginTracked reads the URI and correlation header reflectively through call and
 * names the BT with btNameFor. For a correlated request it writes this tier's id onto the
 * response. It sets HTTPInfo's URI and opens the span, keeping the SDK only when that succeeds.
 * onMethodEndTracked reports the status, ends the span, ends the transaction and clears the URI,
 * each later step in a finally so it runs even when an earlier one throws. A nested call finds the
 * transaction already current and gets null state, so its end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * The servlet entry point, on HttpServlet.service(ServletRequest, ServletResponse): starts
 * the BT named from the request URI (or the one an incoming correlation header names), sets the
 * URI for HTTPInfo and opens the OTel server span (continuing an incoming traceparent); at the
 * end, also when the servlet throws, it ends them. The request is read reflectively, so no
 * servlet type is needed here. A nested call (forward, include, the servlet's own
 * service(HttpServletRequest, HttpServletResponse)) belongs to the outer one.
 */
public class HttpServletEntryInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(HttpServletEntryInterceptor.class.getName());
    private static final String NAME = "com.fenvetra.servlet.HttpServletEntryInterceptor";
    private static final String DESCRIPTION = "entry.servlet.HttpServletEntryInterceptor";

    private final TransactionMonitor txMonitor;
    private final OpenTelemetryModule otelModule;
    private final HTTPErrorCodeReporter errorCodeReporter;

    /**
     * State handed from begin to end; spanSdk stays null when span creation threw, which tells
     * onMethodEndTracked to skip endServerSpan.
     */
    private static final class Entry {
        private final ICurrentTransactionContext transaction;
        private OtelSdk spanSdk;

        private Entry(ICurrentTransactionContext transaction) {
            this.transaction = transaction;
        }
    }

    @Inject
    public HttpServletEntryInterceptor(TransactionMonitor txMonitor, OpenTelemetryModule otelModule,
                                       HTTPErrorCodeReporter errorCodeReporter) {
        this.txMonitor = txMonitor;
        this.otelModule = otelModule;
        this.errorCodeReporter = errorCodeReporter;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        // Returning null here also makes onMethodEndTracked return at once, since null is not an
        // Entry, so a nested or argument-less call neither starts nor ends anything.
        if (txMonitor.getCurrentTransaction() != null || paramValues == null || paramValues.length == 0
                || paramValues[0] == null) {
            return null;
        }
        Object request = paramValues[0];
        // call yields null when reflection fails, so uri may be null: btNameFor then gives "/" and
        // HTTPInfo receives null.
        String uri = (String) call(request, "getRequestURI", new Class[0], new Object[0]);
        String header = (String) call(request, "getHeader", new Class[]{String.class},
                new Object[]{TransactionMonitor.CORRELATION_HEADER});
        // The correlation header is null when absent or unreadable, and is passed to
        // startTransaction either way.
        Entry entry = new Entry(txMonitor.startTransaction(btNameFor(uri), header));
        if (header != null && paramValues.length > 1) { // a correlated request: tell the caller's exit call our tier
            call(paramValues[1], "setHeader", new Class[]{String.class, String.class}, new Object[]{
                    TransactionCorrelatorInstance.TIER_COMPONENT_ID_HEADER, TransactionCorrelatorInstance.getTierComponentId()});
        }
        HTTPInfo.setRequestURI(uri);
        // Only RuntimeException is caught and logged, so the request is still traced as a BT
        // without a span; spanSdk is assigned only after createServerSpan returns.
        try {
            OtelSdk sdk = otelModule.getOtelSdk();
            sdk.createServerSpan(sdk.createOtelTraceContextProvider(entry.transaction.getBusinessTransaction().getName(),
                    new HttpServletRequestPropagator(request), null));
            entry.spanSdk = sdk;
        } catch (RuntimeException e) {
            logger.warn("Cannot create the server span of " + uri, e);
        }
        return entry;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        if (!(state instanceof Entry)) {
            return;
        }
        Entry entry = (Entry) state;
        // Status comes from the response reflectively; a failed read gives null and skips the
        // report.
        Integer status = (Integer) call(paramValues[1], "getStatus", new Class[0], new Object[0]);
        // The status is reported only when the servlet returned normally; closeErrorReport sits in
        // finally so it runs even if reportHTTPErrorCode throws.
        if (status != null && thrownException == null) {
            try {
                errorCodeReporter.reportHTTPErrorCode(status, paramValues[1], (log, response) -> null);
            } finally {
                errorCodeReporter.closeErrorReport();
            }
        }
        // Order is span end, then transaction end, then URI reset; the nested finally blocks keep
        // each later step running when an earlier one throws.
        try {
            if (entry.spanSdk != null) {
                entry.spanSdk.endServerSpan();
            }
        } finally {
            try {
                txMonitor.endTransaction(entry.transaction, thrownException);
            } finally {
                HTTPInfo.setRequestURI(null);
            }
        }
    }

    /**
     * The first two segments of the URI, e.g. "/api/orders" for "/api/orders/42".
     */
    static String btNameFor(String uri) {
        // Null or empty gives "/".
        if (uri == null || uri.isEmpty()) {
            return "/";
        }
        // The third '/' cuts the name: "/api/orders/42" has slashes at 0, 4 and 11, giving
        // substring(0, 11) = "/api/orders"; "/api/orders/" gives "/api/orders"; "/api/orders" has
        // only two and comes back whole.
        int slashes = 0;
        for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) == '/' && ++slashes == 3) {
                return uri.substring(0, i);
            }
        }
        return uri;
    }

    /**
     * Every ReflectionException becomes null with a debug log, so each caller must accept a null
     * result before its cast is used.
     */
    private static Object call(Object target, String method, Class[] types, Object[] args) {
        try {
            return ReflectionUtility.invokeMethod(target, method, types, args);
        } catch (ReflectionException e) {
            logger.debug("Cannot call " + method + " on the request: " + e.getMessage());
            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
