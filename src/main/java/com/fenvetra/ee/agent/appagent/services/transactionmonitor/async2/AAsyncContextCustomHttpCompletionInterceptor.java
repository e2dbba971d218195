/*
 * Hooks the point where an asynchronous HTTP response completes. At method begin the subclass
 * extracts the payload from the receiver or the arguments. The payload's transaction context is
 * then removed from the shared AsyncPayloadContextMap, the transaction is completed through
 * AsyncTransactionUtil, and this thread's agent state is cleared. Method end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Ends the async HTTP transaction of the payload that a subclass finds at the completion point; the
 * payload's request then leaves this thread.
 */
public abstract class AAsyncContextCustomHttpCompletionInterceptor extends AFastTrackedMethodInterceptor {

    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;
    // The framework's response reflector (e.g. the Akka HTTP one), for the subclass.
    protected final Object responseReflector;
    protected final ThreadLocalManager threadLocalManager;

    protected AAsyncContextCustomHttpCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                           AsyncTransactionUtil transactionUtil,
                                                           Object responseReflector,
                                                           ThreadLocalManager threadLocalManager) {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    // The payload completed by this call, or null.
    protected abstract Object getPayload(Object invokedObject, Object[] paramValues);

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        Object payload = getPayload(invokedObject, paramValues);
        // Removing the context, rather than only reading it, makes completion happen once per
        // payload: a second completion call for the same payload finds no context and does
        // nothing. A null payload skips the lookup.
        ICurrentTransactionContext origin = payload == null ? null : asyncPayloadContextMap.remove(payload);
        if (origin != null) {
            transactionUtil.completeAsyncTransaction(origin);
            // Cleared only when a transaction was completed here, so unrelated calls keep the
            // thread's state.
            threadLocalManager.clearThreadState();
        }
        // No state is needed, because onMethodEndTracked has nothing to finish.
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
    }
}
