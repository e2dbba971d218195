/*
 * Runs on the thread that completes a promise. On entry, AkkaHttpIntrospector.takeUp checks out
 * the future task announced for this promise, may store its request in the per-thread slot, and
 * may start a segment of its transaction. The async completion base class then runs with
 * getPayload as its hook, which yields that stored request only for a RouteResult.Complete. On
 * exit, a segment started here is ended and the thread state cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On Promise$DefaultPromise.completeWith: completes the async server transaction when the route's
 * result is completed through another future (the multi-node path): a promise that
 * {@link AkkaHttpResponseInterceptor} announced is taken up like a callback, and a RouteResult.Complete
 * completes the stored request.
 */
@Singleton
public class AkkaHttpMultiNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR     = "AkkaHttpMultiNodeCompletionInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    private final TransactionMonitor txMonitor;
    private final SegmentManager segmentManager;

    @Inject
    public AkkaHttpMultiNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, AkkaHttpResponseReflector akkaHttpResponseReflector, ThreadLocalManager threadLocalManager,
                                                  TransactionMonitor txMonitor, SegmentManager segmentManager) {
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
        this.txMonitor = txMonitor;
        this.segmentManager = segmentManager;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // takeUp runs before the base so the request it stores is in place for the base's begin
        // handling, which may read it through getPayload.
        Object segment = AkkaHttpIntrospector.takeUp(txMonitor, segmentManager, invokedObject);
        super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // The new segment, or null, becomes the state handed to onMethodEndTracked.
        return segment;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null state means no segment was started here (no announced task, or a transaction was
        // already current), so there is nothing to end and the thread state is left alone.
        if (state != null) {
            try {
                txMonitor.endTransaction((ICurrentTransactionContext) state, thrownException);
            } finally {
                // Cleared in finally so the state is reset even when ending the transaction
                // throws.
                threadLocalManager.clearThreadState();
            }
        }
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // paramValues[0] is the future given to completeWith. With no stored request, the future
        // is not read at all. A pending or failed future, or a result other than
        // RouteResult.Complete, gives null, so the base completes nothing.
        Object payload = AkkaHttpIntrospector.getAkkaRequest();
        Object result = payload == null ? null : ((AkkaHttpResponseReflector) responseReflector).getCompletedValue(paramValues[0]);
        return result != null && AkkaHttpResponseReflector.ROUTE_RESULT_COMPLETE.equals(result.getClass().getName()) ? payload : null;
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
