/*
 * Closes an Akka HTTP server transaction when a route's completed result is constructed. It reuses
 * the shared async HTTP completion logic from its base class and supplies only the payload, ID,
 * name and description. The payload is the request recorded by AkkaHttpIntrospector, and it is
 * consumed so that a later completion cannot pick it up again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpSingleNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR     = "AkkaHttpSingleNodeCompletionInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    /**
     * Taken from the registry enum's ordinal, so reordering that enum changes this ID.
     */
    private static final int    ID              = FastInterceptorClassRegistry.Id.AkkaHttpSingleNodeCompletionInterceptor.ordinal();
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;


    @Inject
    public AkkaHttpSingleNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, AkkaHttpResponseReflector akkaHttpResponseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        Object payload = AkkaHttpIntrospector.getAkkaRequest();
        if (payload != null) {
            AkkaHttpIntrospector.cleanupAkkaRequest();
        }
        return payload;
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
