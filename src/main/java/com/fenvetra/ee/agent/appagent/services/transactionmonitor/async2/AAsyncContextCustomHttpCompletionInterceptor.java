package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * Ends the async HTTP transaction of the payload that a subclass finds at the completion point.
 */
public abstract class AAsyncContextCustomHttpCompletionInterceptor extends AFastTrackedMethodInterceptor {

    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;
    // The framework's response reflector (e.g. the Akka HTTP one).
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

    protected abstract Object getPayload(Object invokedObject, Object[] paramValues);

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
    }
}
