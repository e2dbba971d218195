/*
 * Size check shared by the bounded collections. A new key is refused once the collection already
 * holds max entries, and a warning is logged once per Limit, the first time any caller is refused.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The size limit of a bounded collection; the first refusal is logged.
 */
final class Limit {
    private final int max;
    private final String name;
    private final IADLogger logger;
    private final AtomicBoolean logged = new AtomicBoolean();

    Limit(int max, String serviceName, String limitPropertyName, IADLogger logger) {
        this.max = max;
        this.name = limitPropertyName + " of " + serviceName;
        this.logger = logger;
    }

    boolean refuses(int size, boolean present) {
        // Keys already present always pass. With max 3 and size 3, updating a present key is
        // allowed, but a new key is refused.
        boolean refused = size >= max && !present;
        // compareAndSet lets exactly one of several concurrent refusals write the warning.
        if (refused && logged.compareAndSet(false, true)) {
            logger.warn("[" + name + "] reached its limit of " + max + " entries; new ones are dropped");
        }
        return refused;
    }
}
