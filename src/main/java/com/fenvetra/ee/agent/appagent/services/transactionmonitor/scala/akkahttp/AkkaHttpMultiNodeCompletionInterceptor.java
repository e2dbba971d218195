package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On Promise$DefaultPromise.completeWith: completes the async server transaction when the route's
 * result is completed through another future (the multi-node path).
 */
@Singleton
public class AkkaHttpMultiNodeCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR     = "AkkaHttpMultiNodeCompletionInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    @Inject
    public AkkaHttpMultiNodeCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, AkkaHttpResponseReflector akkaHttpResponseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
    }

    @Override
    public int getInterceptorId() {
        throw new UnsupportedOperationException("Akka HTTP: entry, callbacks across threads, completion, responses, client exits, activity correlation");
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
