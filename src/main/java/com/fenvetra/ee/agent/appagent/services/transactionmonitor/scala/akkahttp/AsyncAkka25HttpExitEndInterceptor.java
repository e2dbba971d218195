package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * On the connection pool slot callbacks (NewHostConnectionPool layout): ends the async exit call of the slot's
 * request when the response, the end of the connection or its failure arrives.
 */
public class AsyncAkka25HttpExitEndInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AsyncAkka25HttpExitEndInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "exit.scala.akka.http" + "." + INTERCEPTOR;
    private static final String REQUEST_GETTERS = String.join(".", AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST_AKKA25);

    @Inject
    public AsyncAkka25HttpExitEndInterceptor() {
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AsyncAkkaHttpExitStartInterceptor.endExitCall(ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, REQUEST_GETTERS),
                paramValues.length == 1 && paramValues[0] instanceof Throwable ? (Throwable) paramValues[0] : null);
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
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
