/*
 * Ends pending exit calls on entry to a pool slot callback. The callback's handler object is
 * walked with a dot-joined getter chain to the request in flight, and
 * AsyncAkkaHttpExitStartInterceptor.endExitCall finishes the call registered under that request.
 * The no-argument constructor uses the PoolSlot chain, while a subclass passes another chain
 * through the protected constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * On the connection pool slot callbacks (PoolSlot layout): ends the async exit call of the slot's
 * request when the response, the end of the connection or its failure arrives.
 */
public class AsyncAkkaHttpExitEndInterceptor extends AFastTrackedMethodInterceptor {

    private final String requestGetters;

    @Inject
    public AsyncAkkaHttpExitEndInterceptor() {
        this(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST);
    }

    protected AsyncAkkaHttpExitEndInterceptor(String[] requestGetterList) {
        // Joining gives one dotted path, e.g. {"_slot","state","ongoingRequest","request"} becomes
        // _slot.state.ongoingRequest.request.
        this.requestGetters = String.join(".", requestGetterList);
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only a single Throwable argument, as onUpstreamFailure receives, is passed as the
        // failure; onPush and onUpstreamFinish take no arguments and end the call with null. A
        // request with no pending entry is ignored, so repeated callbacks end a call once.
        AsyncAkkaHttpExitStartInterceptor.endExitCall(ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, requestGetters),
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
        // The name and description come from the runtime class, so each subclass reports its own.
        return "com.fenvetra.scala." + getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "exit.scala.akka.http." + getClass().getSimpleName();
    }
}
