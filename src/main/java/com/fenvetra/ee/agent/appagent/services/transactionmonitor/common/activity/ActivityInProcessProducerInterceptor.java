/*
 * Intercepts the producing side of an in-process hand-off. On entry it only registers with the
 * helper's per-thread count and continues nothing. On exit it reads the correlation key named by
 * the method's rule and stores it with origin info built from the thread's current transaction. A
 * later consumer that takes up the same key then continues that transaction as a segment, on the
 * same thread or another one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import javax.inject.Inject;

/**
 * Records, where a request is handed on in this JVM, its correlation key with the current transaction
 * (at the end of the call, when a consumer of the same call may have continued it).
 */
public class ActivityInProcessProducerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.activity.ActivityInProcessProducerInterceptor";
    private static final String DESCRIPTION = "activity.inprocess.producer";

    private final TransactionMonitor txMonitor;
    private final SegmentManager segmentManager;

    @Inject
    public ActivityInProcessProducerInterceptor(TransactionMonitor txMonitor, SegmentManager segmentManager) {
        this.txMonitor = txMonitor;
        this.segmentManager = segmentManager;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        // A null key stops enter from continuing anything, but the call's interceptor count still
        // rises so that the leave below pairs with it.
        CustomActivityContextHelper.enter(txMonitor, segmentManager, null);
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        // handOn runs before leave, because leave may end a segment that a consumer continued
        // within this call. The current transaction read here is then still that segment, and the
        // finally block makes leave run even if reading or storing the key throws.
        try {
            CustomActivityContextHelper.handOn(CustomActivityContextHelper.correlationKey(transformationId,
                    invokedObject, paramValues), txMonitor.getCurrentTransaction(), transformationId);
        } finally {
            CustomActivityContextHelper.leave(txMonitor, thrownException);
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
