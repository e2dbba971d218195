package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The transaction context that each payload (e.g. an incoming request) began, until the payload completes.
 * Payloads are compared by identity and held weakly.
 */
@Singleton
public class AsyncPayloadContextMap {

    private final AdaptableConcurrentHashMap<Object, ICurrentTransactionContext> contexts =
            new AdaptableConcurrentHashMap<Object, ICurrentTransactionContext>(
                    AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS, AdaptableConcurrentHashMap.Option.WEAK_KEYS);

    @Inject
    public AsyncPayloadContextMap() {
    }

    public void put(Object payload, ICurrentTransactionContext ctc) {
        contexts.put(payload, ctc);
    }

    public ICurrentTransactionContext remove(Object payload) {
        return contexts.remove(payload);
    }
}
