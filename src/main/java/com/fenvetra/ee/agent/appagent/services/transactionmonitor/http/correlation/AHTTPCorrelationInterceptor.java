package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * 
 * Abstract  interceptor which defines the behavior of various interceptors which deal with 
 * transaction correlation in multitier transactions which span across java tiers that 
 * make use of HTTP/HTTPS for their communication
 * 
 */
public abstract class AHTTPCorrelationInterceptor extends AFastTransactionExitPointInterceptor
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AHTTPCorrelationInterceptor");
    /**
     * Used only to mask the URL shown as the snapshot detail string.
     */
    private final SensitiveDataScrubber sensitiveDataScrubber;

    /**
     * Constructor for subclasses that do not pass constructor args to the parent.
     * 
     * @param sensitiveDataScrubber the sensitive data scrubber to use in scrubbing URLs.
     */
    public AHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
    {
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }
    
    /**
     * 
     * @param args the constructor args necessary for the {@link AFastTransactionExitPointInterceptor} parent.
     * @param sensitiveDataScrubber the sensitive data scrubber to use in scrubbing URLs.
     */
    public AHTTPCorrelationInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(args);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }
    
    /**
     * Extracts the HTTP host information from the intercepted call.
     * 
     * @return the HTTP host, or null if it cannot be determined.
     */
    protected abstract HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues);

    @Override
    protected abstract void propagateTraceContext(Object invokedObject, final Object[] paramValues, Throwable thrownException,
                                                  Object returnValue, TraceContext currentTraceContext);

    /**
     * Propagate the correlation header using the current transaction data.
     */
    @Override
    protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException, Object context, 
                                                        ICurrentTransactionContext currentTransactionData, int identificationId);

    /**
     * Use the {@link HTTPHost} object found earlier -- in
     * {@link #getHostAndPortInfo(Object, String, String, Object[])} -- for
     * constructing a proper String for display on the UI of the Snapshot view.
     * The scrubbed URL is set as the detail string of the
     * {@link SnapshotExitCall}.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable exception,
                                                    Object returnObject, SnapshotExitCall exitCallDetail)
    {
        // The cast relies on createCurrentExitCall below, which only ever builds
        // HTTPCurrentExitCall. An exit call of any other type would throw ClassCastException.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall) currentExitCall).getHttpHost();
        if (logger.isDebugEnabled())
            logger.debug("In " + this.getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        
        // mask any potentially sensitive data from the displayed URL
        exitCallDetail.setDetailString(this.sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }    

    /**
     * Create a {@link HTTPCurrentExitCall} object.
     * 
     * @param btContext the BT context in which this exit call is occurring.
     * @param exitPoint the parent {@link AFastTransactionExitPointInterceptor} 
     *    aka "exit point" for this exit call.
     * @param invokedObject the intercepted object.
     * @param className the name of the intercepted class.
     * @param methodName the name of the intercepted method.
     * @param paramValues the parameters to the intercepted method.
     * 
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor exitPoint,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Subclasses return null when no host can be read. In that case no exit call object is
        // built for this invocation.
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        if (hostPortInfo == null)
        {
            return null;
        }
        return new HTTPCurrentExitCall(this, hostPortInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        // The same resolver instance is returned for every call, whatever the arguments or return
        // value.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.HTTP;
    }

    /**
     * The host is read from the call's arguments, which already exist before the call runs, so it
     * can be resolved at method begin.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        return false;
    }

    /**
     * The correlation header has to be on the outgoing request before it is sent, so correlation
     * happens at begin.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return true;
    }

    /**
     * Nothing is propagated at method end; the response is handled separately by
     * reidentifyBackend.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }
}
