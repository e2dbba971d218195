package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Interceptors reached by a fixed id: an interceptor's id is the ordinal of its {@link Id} entry.
 */
public final class FastInterceptorClassRegistry {

    /**
     * Append new entries at the end: an ordinal is an interceptor's id.
     */
    public enum Id {
        ApacheHTTP43TransactionDecorator,
        ApacheHTTP4TransactionDecorator,
        MongoDBCommandStartListenerInterceptor,
        AkkaHttpSingleNodeCompletionInterceptor,
        AkkaHttpStashInterceptor
    }

    private FastInterceptorClassRegistry() {
    }
}
