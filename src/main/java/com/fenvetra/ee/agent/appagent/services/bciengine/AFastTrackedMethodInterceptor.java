/*
 * Wraps a subclass's begin and end hooks so that a failure inside them is caught and logged at a
 * limited rate instead of reaching the intercepted method. A per-thread flag stops reentry: while
 * a hook runs, intercepted calls it triggers on the same thread are skipped. onMethodBegin wraps
 * the subclass's state together with a start time in a TrackedCall. onMethodEnd acts only on that
 * wrapper, unwraps it for the subclass, and traces the elapsed milliseconds.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base of the interceptors the BCI engine calls; what they throw is logged, never reaches the application.
 */
public abstract class AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AFastTrackedMethodInterceptor.class.getName());
    /**
     * Errors from hooks go through a rate-limited wrapper of logger, so a hook that fails on every
     * call does not flood the log.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 300000L);

    /**
     * A one-element array rather than a Boolean, so the flag is flipped in place without a
     * ThreadLocal.set on each call.
     */
    private static final ThreadLocal<boolean[]> inInterceptor = ThreadLocal.withInitial(() -> new boolean[1]);

    private record TrackedCall(Object state, long beginNanos) {
    }

    // Null when not tracked (reentered, or begin failed); onMethodEnd then does nothing.
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        boolean[] guard = inInterceptor.get();
        if (guard[0]) {
            return null;
        }
        guard[0] = true;
        try {
            long begin = System.nanoTime();
            Object state = onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            // A null subclass state is still wrapped, so onMethodEnd still runs for it; the start
            // time is taken before the hook, so the traced time includes the begin hook itself.
            return new TrackedCall(state, begin);
        } catch (Throwable t) {
            rateLimitLogger.error("Interceptor " + getName() + " failed at begin of " + className + "." + methodName, t);
            return null;
        } finally {
            // Reset in finally so that a throwing hook cannot leave the thread marked as inside an
            // interceptor for good.
            guard[0] = false;
        }
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null, or any other object, means begin was skipped or failed; the end hook is then not
        // called.
        if (!(state instanceof TrackedCall)) {
            return;
        }
        boolean[] guard = inInterceptor.get();
        if (guard[0]) {
            return;
        }
        guard[0] = true;
        TrackedCall call = (TrackedCall) state;
        try {
            onMethodEndTracked(call.state, invokedObject, className, methodName, paramValues, thrownException,
                    returnValue, transformationId);
        } catch (Throwable t) {
            rateLimitLogger.error("Interceptor " + getName() + " failed at end of " + className + "." + methodName, t);
        } finally {
            guard[0] = false;
        }
        // Traced after the guard is cleared; for example, a begin at 5,000,000 ns and a current
        // time of 17,500,000 ns give 12 ms, because integer division drops the fraction.
        if (logger.isTraceEnabled()) {
            logger.traceParams("{} on {}.{} took {} ms", getName(), className, methodName,
                    (System.nanoTime() - call.beginNanos) / 1000000L);
        }
    }

    protected abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                                   Object[] paramValues, int transformationId);

    protected abstract void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               int transformationId);

    public abstract int getInterceptorId();

    public abstract String getName();

    public abstract String getDescription();
}
