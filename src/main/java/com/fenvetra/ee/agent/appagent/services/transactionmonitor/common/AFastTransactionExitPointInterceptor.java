package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the interceptors on calls that leave the tier (exit calls). At method begin, inside a
 * transaction, it creates the exit call, resolves its backend, propagates the correlation header
 * and starts a client span; at method end it ends them and reports the call. Subclasses say what
 * the exit call is and when each step happens.
 */
public abstract class AFastTransactionExitPointInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AFastTransactionExitPointInterceptor.class.getName());

    protected final TransactionMonitor txMonitor;

    protected AFastTransactionExitPointInterceptor() {
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    protected AFastTransactionExitPointInterceptor(AFTEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        throw new UnsupportedOperationException("Exit calls: the exit-point interceptor, Apache HttpClient 4 decorators, correlation header, client spans");
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        throw new UnsupportedOperationException("Exit calls: the exit-point interceptor, Apache HttpClient 4 decorators, correlation header, client spans");
    }

    /**
     * The correlation header value that carries the given transaction to the next tier.
     */
    protected String getCorrelationHeader(ICurrentTransactionContext ctc) {
        throw new UnsupportedOperationException("Exit calls: the exit-point interceptor, Apache HttpClient 4 decorators, correlation header, client spans");
    }

    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * The exit call for this invocation, or null to leave it untracked.
     */
    protected abstract CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor exitPoint,
                                                             Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, int transformationId);

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * The resolver of the exit call's backend; null when the exit call needs none.
     */
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return null;
    }

    /**
     * Whether the backend is resolved at method begin; otherwise at method end.
     */
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * Puts the correlation header of the current transaction on the outgoing call. Nothing by
     * default.
     */
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object context,
                                               ICurrentTransactionContext currentTransactionData, int identificationId) {
    }

    /**
     * Puts the current trace context on the outgoing call. Nothing by default.
     */
    protected void propagateTraceContext(Object invokedObject, final Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext currentTraceContext) {
    }

    /**
     * Corrects the exit call's backend from what the call returned. Nothing by default.
     */
    protected void reidentifyBackend(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                     String methodName, Object[] paramValues, Throwable thrownException,
                                     Object returnValue, IRequestDataStore exitCallTracker) {
    }

    /**
     * Fills the snapshot's view of the exit call. Nothing by default.
     */
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable exception,
                                                    Object returnObject, SnapshotExitCall exitCallDetail) {
    }

    /**
     * Whether a client span is created for this framework's calls.
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    /**
     * What the client span of this call is built from; used when
     * {@link #isOpenTelemetrySupportedForFramework()} is true.
     */
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(final Object invokedObject,
                                                                             final String className, final String methodName,
                                                                             final Object[] paramValues, int transformationId) {
        return null;
    }
}
