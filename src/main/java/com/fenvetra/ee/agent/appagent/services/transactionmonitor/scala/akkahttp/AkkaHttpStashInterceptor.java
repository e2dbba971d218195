/*
 * Links the Akka HTTP request recorded by AkkaHttpIntrospector to the object whose method is
 * entered; the rule set wires this to CallbackRunnable construction. The link goes through the
 * transaction monitor's cross-thread correlation tracking, so later work on that object can be
 * tied back to the request. Only method entry does anything, and the end hook is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;

public class AkkaHttpStashInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async" + ".AkkaHttpStashInterceptor");

    private static final String INTERCEPTOR     = "AkkaHttpStashInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final int    ID              = FastInterceptorClassRegistry.Id.AkkaHttpStashInterceptor.ordinal();
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;


    private final TransactionMonitor txMonitor;

    @Inject
    public AkkaHttpStashInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    /**
     * Consumes the recorded request: once it is tracked, the introspector is cleared, so a
     * runnable built afterwards gets no link unless a new request is recorded. With nothing
     * recorded it tracks nothing and logs null. The returned state is always null, which the empty
     * end hook ignores.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object arg = AkkaHttpIntrospector.getAkkaRequest();
        if (arg != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(invokedObject, arg);
            AkkaHttpIntrospector.cleanupAkkaRequest();
        }
        logger.debugParams("Request Object stashed is = {}", new Object[]{arg});
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }


}
