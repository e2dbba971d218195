/*
 * Starts a transaction on the route handler's apply when it has exactly one non-null argument and
 * no transaction is current. The path and correlation header come through
 * AkkaHttpResponseReflector, and the path names the transaction and goes to HTTPInfo. The request
 * is stored in AkkaHttpIntrospector's thread state and mapped to its transaction in payloads, so
 * code handling the same request object can find the transaction. The context returned from begin
 * is the state at end, where the transaction ends and the HTTPInfo URI and thread-local state are
 * cleared. The constructor registers AkkaHttpIntrospector::cleanupAkkaRequest with the
 * ThreadLocalManager whose clearThreadState runs at that end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;

/**
 * On the route handler's apply(HttpRequest): starts the business transaction of an incoming request
 * (named by its path, or continuing the one its correlation header names), sets the path for HTTPInfo
 * and keeps the request in {@link AkkaHttpIntrospector}, to be carried to the callbacks and completed.
 * The first segment ends with apply; the request leaves this thread then.
 */
public class AkkaHttpEntryStartInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpEntryStartInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    private final TransactionMonitor txMonitor;
    private final AsyncPayloadContextMap payloads;
    private final AkkaHttpResponseReflector reflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public AkkaHttpEntryStartInterceptor(ATEPConstructorArgs args, AsyncPayloadContextMap payloads,
                                         AkkaHttpResponseReflector reflector, ThreadLocalManager threadLocalManager) {
        this.txMonitor = args.getTransactionMonitor();
        this.payloads = payloads;
        this.reflector = reflector;
        this.threadLocalManager = threadLocalManager;
        // Registration happens once per interceptor instance, in the constructor.
        threadLocalManager.register(AkkaHttpIntrospector::cleanupAkkaRequest);
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A call with any other number of arguments is skipped.
        Object request = paramValues.length == 1 ? paramValues[0] : null;
        if (request == null || txMonitor.getCurrentTransaction() != null) {
            return null;
        }
        // String.valueOf turns a null path into the text "null", which then names the BT.
        String path = String.valueOf(reflector.getPath(request));
        // Unlike the servlet entry, the full path is the BT name with no trimming, so
        // "/api/orders/42" stays as is.
        ICurrentTransactionContext ctc = txMonitor.startTransaction(path, reflector.getHeader(request, TransactionMonitor.CORRELATION_HEADER));
        HTTPInfo.setRequestURI(path);
        AkkaHttpIntrospector.setAkkaRequest(request);
        // Keyed by the request object, which later callbacks of this request carry.
        payloads.put(request, ctc);
        return ctc;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null state marks a skipped call: nothing was started, so nothing is ended or cleared.
        if (state != null) {
            try {
                txMonitor.endTransaction((ICurrentTransactionContext) state, thrownException);
            } finally {
                HTTPInfo.setRequestURI(null);
                threadLocalManager.clearThreadState();
            }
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
        return DESC;
    }
}
