/*
 * Wraps the exit-point base class with a custom activity context. On entry, the context is entered
 * for the request's URI path before the base begins the exit call, and it is left again at method
 * end or when begin fails. The base class drives the two hooks: createCurrentExitCall builds the
 * call and registers it for asynchronous ending, and propagateTransactionContext writes the
 * correlation header into the request. Because correlation is requested on method begin, the
 * header is in place before renderToSource renders the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.reflect.Field;

import javax.inject.Inject;

/**
 * On HttpRequestRendererFactory.renderToSource(RequestRenderingContext): the exit call of an outgoing
 * request to its Host, with the correlation header added before the request is rendered. On the
 * connection's thread, the transaction that handed the request's path on (HttpExt.sharedGateway) is
 * continued for the call. The exit call ends later, see {@link AsyncAkkaHttpExitStartInterceptor}.
 */
public class AkkaHttpExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpExitInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "exit.scala.akka.http" + "." + INTERCEPTOR;

    private final SegmentManager segmentManager;

    @Inject
    public AkkaHttpExitInterceptor(AFTEPConstructorArgs args, SegmentManager segmentManager) {
        super(args);
        this.segmentManager = segmentManager;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // paramValues[0] is the RequestRenderingContext. Entering first continues, on this thread,
        // the transaction that handed this path on, so the base call below finds a current
        // transaction to attach the exit call to.
        CustomActivityContextHelper.enter(txMonitor, segmentManager,
                ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "request.uri.path"));
        try {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } catch (RuntimeException e) {
            CustomActivityContextHelper.leave(txMonitor, e);
            throw e;
        }
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        try {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        } finally {
            // Leaving in finally pairs with the enter in onMethodBeginTracked even when the base's
            // end processing throws; thrownException is passed on as the outcome of the activity.
            CustomActivityContextHelper.leave(txMonitor, thrownException);
        }
    }

    /**
     * Backend and component ID are both the Host header's value, e.g. a Host of shop:8080 gives
     * backend shop:8080. The call is then registered under the request object together with the
     * current transaction, so a later pool slot callback can end it; the registration stores
     * nothing when either of them is null.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor exitPoint, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        CurrentExitCall exitCall = new CurrentExitCall(this);
        String backend = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "hostHeader.value");
        exitCall.setBackend(backend);
        exitCall.setComponentID(backend);
        AsyncAkkaHttpExitStartInterceptor.startExitCall(ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "request"),
                btContext.getCurrentTransaction(), exitCall);
        return exitCall;
    }

    // Prepends a RawHeader to the request's immutable header list, which the renderer then reads.
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object context, ICurrentTransactionContext currentTransactionData, int identificationId) {
        // If the request is null, request.getClass() inside the try throws, and the catch turns
        // that into a warning.
        Object request = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "request");
        try {
            // RawHeader is loaded through the request's own class loader because the agent is not
            // compiled against Akka; its value is the correlation string for the current
            // transaction.
            Object header = ReflectionUtility.newInstance(Class.forName("akka.http.scaladsl.model.headers.RawHeader", true,
                    request.getClass().getClassLoader()), new Class[]{String.class, String.class},
                    new Object[]{TransactionMonitor.CORRELATION_HEADER, getCorrelationHeader(currentTransactionData)});
            // The field is made accessible and overwritten in place. toList turns the stored
            // sequence into a Scala List, and $colon$colon is Scala's :: operator, which returns a
            // new list with the header at its head.
            Field headers = request.getClass().getDeclaredField("headers");
            headers.setAccessible(true);
            Object list = ReflectionUtility.invokeMethod(headers.get(request), "toList");
            headers.set(request, ReflectionUtility.invokeMethod(list, "$colon$colon", new Class[]{Object.class}, new Object[]{header}));
        } catch (Exception e) {
            getLogger().warn("Cannot add the correlation header to " + request, e);
        }
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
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
