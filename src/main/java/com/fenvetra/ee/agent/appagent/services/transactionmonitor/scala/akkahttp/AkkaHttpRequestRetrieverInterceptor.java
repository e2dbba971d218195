/*
 * Pairs takeUp at the start of run with endTransaction at its end. The runnable itself is the key
 * under which a future task was announced: takeUp checks that task out and may store its request
 * for later interceptors on this thread. It returns a new segment only when no transaction is
 * current. That segment, or null, is the state passed to the end hook, which closes only a
 * non-null segment and then clears the thread state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;

/**
 * On CallbackRunnable.run: takes over the request stashed on the runnable and continues its
 * transaction as a segment on the running thread, until run ends (a runnable run inline by a segment
 * of that transaction only takes the request back).
 */
public class AkkaHttpRequestRetrieverInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpRequestRetrieverInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    private final TransactionMonitor txMonitor;
    private final SegmentManager segmentManager;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public AkkaHttpRequestRetrieverInterceptor(ATEPConstructorArgs args, SegmentManager segmentManager,
                                               ThreadLocalManager threadLocalManager) {
        // Only the transaction monitor is used from the shared constructor arguments.
        this.txMonitor = args.getTransactionMonitor();
        this.segmentManager = segmentManager;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return AkkaHttpIntrospector.takeUp(txMonitor, segmentManager, invokedObject);
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (state != null) {
            try {
                // An exception thrown by run is recorded as the segment's outcome. The finally
                // clears the thread state held by ThreadLocalManager even if ending fails, so the
                // next runnable on this thread does not start with it.
                txMonitor.endTransaction((ICurrentTransactionContext) state, thrownException);
            } finally {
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
