package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * Base of the Apache HttpClient interceptors: puts the correlation header on the request that the
 * subclass picks from the call's arguments, through the reflector of its HttpClient version.
 */
abstract class AApacheHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {

    static final String CORRELATION_HEADER_NAME = "singularityheader";

    protected final IApacheHTTPReflector reflector;
    protected final ITransactionCorrelator txCorrelator;

    protected AApacheHTTPTransactionDecorator(IApacheHTTPReflector reflector, ITransactionCorrelator txCorrelator,
                                              SensitiveDataScrubber scrubber) {
        super(scrubber);
        this.reflector = reflector;
        this.txCorrelator = txCorrelator;
    }

    /**
     * The outgoing request among the intercepted method's arguments, or null when there is none.
     */
    protected abstract Object getHttpRequestObjectToDecorate(Object[] paramValues);

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object context,
                                               ICurrentTransactionContext currentTransactionData, int identificationId) {
        Object request = getHttpRequestObjectToDecorate(paramValues);
        if (request == null) {
            return;
        }
        // The exit point hands the exit call in progress as the context.
        CurrentExitCall exitCall = context instanceof CurrentExitCall ? (CurrentExitCall) context : null;
        String correlationHeader = txCorrelator.getCorrelationHeader(currentTransactionData, exitCall);
        if (correlationHeader == null) {
            return;
        }
        try {
            reflector.setHeader(request, CORRELATION_HEADER_NAME, correlationHeader);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                getLogger().warn("Apache HTTP Client: cannot put the correlation header on the request", e);
            }
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, final Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext currentTraceContext) {
        // Nothing to write: the client span's propagator puts traceparent and baggage on the request.
    }
}
