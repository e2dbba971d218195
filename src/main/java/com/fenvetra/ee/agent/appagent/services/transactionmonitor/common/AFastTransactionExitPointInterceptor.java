package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricReporter;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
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

    /**
     * The exit call in progress on a thread. Overloads and bridge methods of one exit point call each
     * other: a call nested in an exit call of the same exit point passes through. An exit call of
     * another exit point nested in it (e.g. the request director under HttpClient.execute) is nearer
     * the wire and takes over: only it is reported, while the outer one still ends its span.
     */
    private static final ThreadLocal<ExitCallState> inProgress = new ThreadLocal<ExitCallState>();
    private static final ITransactionCorrelator correlator = new TransactionCorrelatorInstance();

    private static final class ExitCallState {
        private final AFastTransactionExitPointInterceptor exitPoint;
        private final CurrentExitCall exitCall;
        private final ICurrentTransactionContext ctc;
        private final ExitCallState outer;
        private boolean backendResolved;
        private boolean superseded;
        private OtelSdk spanSdk;

        private ExitCallState(AFastTransactionExitPointInterceptor exitPoint, CurrentExitCall exitCall,
                              ICurrentTransactionContext ctc, ExitCallState outer) {
            this.exitPoint = exitPoint;
            this.exitCall = exitCall;
            this.ctc = ctc;
            this.outer = outer;
        }
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        ICurrentTransactionContext ctc = txMonitor == null ? null : txMonitor.getCurrentTransaction();
        ExitCallState outer = inProgress.get();
        if (ctc == null || (outer != null && outer.exitPoint == this)) {
            return null; // outside any BT, or inside this exit point's own call: untouched
        }
        CurrentExitCall exitCall = createCurrentExitCall(txMonitor.getBTContext(), this, invokedObject, className,
                methodName, paramValues, transformationId);
        if (exitCall == null) {
            return null;
        }
        ExitCallState state = new ExitCallState(this, exitCall, ctc, outer);
        inProgress.set(state);
        try {
            if (isHostResolverOnMethodBegin(exitCall)) {
                resolveBackend(state, invokedObject, className, methodName, paramValues, null, null);
            }
            if (isTransactionCorrelationOnMethodBegin(transformationId)) {
                propagateTransactionContext(invokedObject, className, methodName, paramValues, null, exitCall, ctc,
                        transformationId);
            }
            if (isOpenTelemetrySupportedForFramework()) {
                startClientSpan(state, invokedObject, className, methodName, paramValues, transformationId);
            }
        } catch (RuntimeException e) {
            inProgress.set(outer);
            if (state.spanSdk != null) {
                state.spanSdk.endClientSpan();
            }
            throw e;
        }
        if (outer != null) {
            outer.superseded = true;
        }
        return state;
    }

    private void startClientSpan(ExitCallState state, Object invokedObject, String className, String methodName,
                                 Object[] paramValues, int transformationId) {
        ServiceComponent injector = LifeCycleManager.getInjector();
        OtelSdk sdk = injector == null ? null : injector.getOpenTelemetryModule().getOtelSdk();
        OtelTraceContextProvider provider = sdk == null ? null
                : provideAppdynamicsTraceContextProvider(invokedObject, className, methodName, paramValues, transformationId);
        if (provider != null) { // no provider, no span: an empty pop at the end would take another span
            sdk.createClientSpan(provider);
            state.spanSdk = sdk;
        }
    }

    private static void reportMetrics(CurrentExitCall exitCall, long timeTaken, Throwable thrownException) {
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector == null) {
            return;
        }
        IMetricReporter reporter = injector.get(IMetricHandler.class).getMetricService().getMetricReporter();
        String prefix = "Backends|" + exitCall.getBackend() + "|";
        reporter.addMetric(prefix + "Calls", 1);
        reporter.addMetric(prefix + "Time (ms)", timeTaken);
        reporter.addMetric(prefix + "Errors", thrownException == null ? 0 : 1);
    }

    private void resolveBackend(ExitCallState state, Object invokedObject, String className, String methodName,
                                Object[] paramValues, Throwable thrownException, Object returnValue) {
        IFastBackendResolver resolver = getBackendResolver(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, state.ctc.getRequestDataStore(), state.exitCall);
        String backend = resolver == null ? null : resolver.resolveBackend(state.exitCall);
        if (backend != null) {
            state.exitCall.setBackend(backend);
            if (state.exitCall.getComponentID() == null) {
                state.exitCall.setComponentID(backend);
            }
        }
        state.backendResolved = true;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        if (!(state instanceof ExitCallState)) {
            return;
        }
        ExitCallState call = (ExitCallState) state;
        inProgress.set(call.outer);
        try {
            CurrentExitCall exitCall = call.exitCall;
            reidentifyBackend(exitCall, invokedObject, className, methodName, paramValues, thrownException,
                    returnValue, call.ctc.getRequestDataStore());
            if (!call.backendResolved) {
                resolveBackend(call, invokedObject, className, methodName, paramValues, thrownException, returnValue);
            }
            if (isTransactionCorrelationOnMethodEnd(transformationId)) {
                propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException,
                        exitCall, call.ctc, transformationId);
            }
            long timeTaken = exitCall.end(thrownException);
            if (isMetricsReporter() && !call.superseded) {
                SnapshotExitCall detail = new SnapshotExitCall();
                addBackendCallDetailsForSnapshot(exitCall, invokedObject, className, methodName, paramValues,
                        thrownException, returnValue, detail);
                call.ctc.addExitCall(exitCall, detail, timeTaken);
                reportMetrics(exitCall, timeTaken, thrownException);
            }
        } finally {
            if (call.spanSdk != null) {
                call.spanSdk.endClientSpan();
            }
        }
    }

    /**
     * The correlation header value that carries the given transaction, and the exit call in
     * progress on this thread, to the next tier; null without a transaction.
     */
    protected String getCorrelationHeader(ICurrentTransactionContext ctc) {
        ExitCallState call = inProgress.get();
        return ctc == null ? null : correlator.getCorrelationHeader(ctc, call == null ? null : call.exitCall);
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

    /**
     * Whether the exit call is added to its transaction's report at method end; otherwise the
     * subclass reports it itself (ICurrentTransactionContext.addExitCall) when the call completes.
     */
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
