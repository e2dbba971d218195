package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;

/**
 * Continues, where a handed-on request is taken up in this JVM, the transaction of its correlation key.
 */
public class ActivityInProcessConsumerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.activity.ActivityInProcessConsumerInterceptor";
    private static final String DESCRIPTION = "activity.inprocess.consumer";

    @Inject
    public ActivityInProcessConsumerInterceptor() {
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
