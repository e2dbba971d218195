package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;

/**
 * Records, where a request is handed on in this JVM, its correlation key with the current transaction.
 */
public class ActivityInProcessProducerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.activity.ActivityInProcessProducerInterceptor";
    private static final String DESCRIPTION = "activity.inprocess.producer";

    @Inject
    public ActivityInProcessProducerInterceptor() {
    }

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

    @Override
    public int getInterceptorId() {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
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
