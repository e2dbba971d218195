package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * On RequestContextImpl.complete and the route's response callbacks: follows the response of the
 * current request towards completion. When a call returns a future of the response that is not yet
 * complete, the future is announced as a future task of the current transaction, with the request
 * (the context's, else the stored one); {@link AkkaHttpMultiNodeCompletionInterceptor} takes it up
 * when the future is completed, so the transaction stays open until then.
 */
public class AkkaHttpResponseInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpResponseInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    private final TransactionMonitor txMonitor;

    @Inject
    public AkkaHttpResponseInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        Object request = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "request");
        if (request == null) {
            request = AkkaHttpIntrospector.getAkkaRequest();
        }
        if (request != null && txMonitor.getCurrentTransaction() != null
                && Boolean.TRUE.equals(ReflectionUtility.invokeSimpleGetterRecursiveWithString(returnValue, "value.isEmpty"))) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(returnValue, request);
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
