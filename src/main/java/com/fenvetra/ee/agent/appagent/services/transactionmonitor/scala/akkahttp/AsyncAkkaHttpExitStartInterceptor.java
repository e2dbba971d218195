/*
 * Keeps a static map from outgoing request objects to the transaction and exit call started for
 * them. AkkaHttpExitInterceptor calls startExitCall when it creates the exit call. endExitCall is
 * called by the pool slot callbacks, or by this interceptor when renderToSource throws. It removes
 * the entry and records the finished call on the stored transaction, so each registered call is
 * added at most once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import javax.inject.Inject;

/**
 * On HttpRequestRendererFactory.renderToSource: starts the async exit call of an outgoing request: the
 * exit call that {@link AkkaHttpExitInterceptor} begins is kept by request (identity, weakly) until a
 * pool slot callback, or a failure of renderToSource, ends it and adds it to its transaction.
 */
public class AsyncAkkaHttpExitStartInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AsyncAkkaHttpExitStartInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "exit.scala.akka.http" + "." + INTERCEPTOR;

    /**
     * Keeps the transaction that started the call with the call itself, so it can be added to that
     * transaction from whichever thread ends it.
     */
    private record Pending(ICurrentTransactionContext ctc, CurrentExitCall exitCall) {
    }

    /**
     * With identity comparisons, two equal but distinct request objects keep separate entries, and
     * only the exact instance passed to startExitCall finds its call again.
     */
    private static final AdaptableConcurrentHashMap<Object, Pending> pending = new AdaptableConcurrentHashMap<Object, Pending>(
            AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS, AdaptableConcurrentHashMap.Option.WEAK_KEYS);

    @Inject
    public AsyncAkkaHttpExitStartInterceptor() {
    }

    static void startExitCall(Object request, ICurrentTransactionContext ctc, CurrentExitCall exitCall) {
        // Without a request or a transaction there is nothing to end later, so nothing is stored;
        // a second start for the same request replaces the earlier entry.
        if (request != null && ctc != null) {
            pending.put(request, new Pending(ctc, exitCall));
        }
    }

    // A failure counts as the exit call's error.
    static void endExitCall(Object request, Throwable failure) {
        // remove both finds and claims the entry, so a later callback for the same request finds
        // nothing and does not add the call again.
        Pending call = request == null ? null : pending.remove(request);
        if (call != null) {
            SnapshotExitCall detail = new SnapshotExitCall();
            // The detail is the method and the URI joined by a space, e.g. GET /orders.
            detail.setDetailString(ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "method.value") + " "
                    + ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "uri"));
            // The call is ended with the given failure and added to the transaction captured at
            // start, not to whatever is current on this thread.
            call.ctc.addExitCall(call.exitCall, detail, call.exitCall.end(failure));
        }
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Only a thrown renderToSource ends the call here; after a normal return it stays pending
        // for the pool slot callbacks.
        if (thrownException != null) {
            endExitCall(ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "request"), thrownException);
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
