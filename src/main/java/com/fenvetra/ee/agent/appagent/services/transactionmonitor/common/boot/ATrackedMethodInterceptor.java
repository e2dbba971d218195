package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base of the interceptors that see an intercepted call as a {@link MethodExecutionEnvironment}.
 * The engine calls onMethodBegin and hands what it returns back to onMethodEnd. What the
 * interceptor throws is logged, and calls it makes itself are not intercepted again.
 */
public abstract class ATrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ATrackedMethodInterceptor.class.getName());
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 300000L);

    // Set while this thread runs interceptor code.
    private static final ThreadLocal<boolean[]> inInterceptor = ThreadLocal.withInitial(() -> new boolean[1]);

    // What begin hands to end: the begin time.
    private static final class TrackedCall {
        private final long beginNanos;

        private TrackedCall(long beginNanos) {
            this.beginNanos = beginNanos;
        }
    }

    /**
     * Returns null when the call is not tracked (reentered from interceptor code, or begin failed);
     * onMethodEnd then does nothing.
     */
    public Object onMethodBegin(MethodExecutionEnvironment env) {
        boolean[] guard = inInterceptor.get();
        if (guard[0]) {
            return null;
        }
        guard[0] = true;
        try {
            long begin = System.nanoTime();
            onMethodBeginTracked(env);
            return new TrackedCall(begin);
        } catch (Throwable t) {
            rateLimitLogger.error("Interceptor " + getName() + " failed at begin of " + env.getClassName() + "."
                    + env.getMethodName(), t);
            return null;
        } finally {
            guard[0] = false;
        }
    }

    public void onMethodEnd(Object state, MethodExecutionEnvironment env) {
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
            onMethodEndTracked(env);
        } catch (Throwable t) {
            rateLimitLogger.error("Interceptor " + getName() + " failed at end of " + env.getClassName() + "."
                    + env.getMethodName(), t);
        } finally {
            guard[0] = false;
        }
        if (logger.isTraceEnabled()) {
            logger.traceParams("{} on {}.{} took {} ms", getName(), env.getClassName(), env.getMethodName(),
                    (System.nanoTime() - call.beginNanos) / 1000000L);
        }
    }

    protected abstract void onMethodBeginTracked(MethodExecutionEnvironment env);

    protected abstract void onMethodEndTracked(MethodExecutionEnvironment env);

    public abstract String getName();

    public abstract String getDescription();
}
