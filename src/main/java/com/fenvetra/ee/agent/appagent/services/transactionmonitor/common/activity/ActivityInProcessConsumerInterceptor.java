/*
 * Intercepts the consuming side of an in-process hand-off. On entry it reads the correlation key
 * named by the intercepted method's rule and asks CustomActivityContextHelper to continue, as a
 * segment, the transaction that handed that key on, provided this thread has none. On exit it
 * leaves, which ends that segment once the call's last interceptor has left and passes along any
 * thrown exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import javax.inject.Inject;

/**
 * Continues, where a handed-on request is taken up in this JVM, the transaction of its correlation key,
 * as a segment for the duration of the call.
 */
public class ActivityInProcessConsumerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.activity.ActivityInProcessConsumerInterceptor";
    private static final String DESCRIPTION = "activity.inprocess.consumer";

    private final TransactionMonitor txMonitor;
    private final SegmentManager segmentManager;

    @Inject
    public ActivityInProcessConsumerInterceptor(TransactionMonitor txMonitor, SegmentManager segmentManager) {
        this.txMonitor = txMonitor;
        this.segmentManager = segmentManager;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        // The key is read at entry, so that enter can take it out of the hand-off map and open the
        // segment before the method body runs.
        CustomActivityContextHelper.enter(txMonitor, segmentManager,
                CustomActivityContextHelper.correlationKey(transformationId, invokedObject, paramValues));
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        // Runs on every exit, including exceptions, which keeps the helper's per-thread
        // interceptor count matched with enter.
        CustomActivityContextHelper.leave(txMonitor, thrownException);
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
