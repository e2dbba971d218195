package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * On HttpRequestRendererFactory.renderToSource: the exit call of an outgoing request, with the
 * correlation header on it.
 */
public class AkkaHttpExitInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpExitInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "exit.scala.akka.http" + "." + INTERCEPTOR;

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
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
        return DESC;
    }
}
