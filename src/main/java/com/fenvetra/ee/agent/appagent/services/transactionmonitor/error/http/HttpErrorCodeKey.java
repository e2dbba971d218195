/*
 * Keys a status code in a hash map and carries a concurrent per-URL counter map. Equality and hash
 * use only the code, so two keys for 500 are interchangeable as map keys even though each holds
 * its own counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * An HTTP status code and its error counts per URL; keys are equal when their codes are.
 */
public class HttpErrorCodeKey {

    private final int errorCode;
    private final ADConcurrentHashMap<String, IAgentAtomicInteger> errorsByURL =
            new ADConcurrentHashMap<String, IAgentAtomicInteger>();

    public HttpErrorCodeKey(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns the live map, so callers update the counts in place.
     */
    public ADConcurrentHashMap<String, IAgentAtomicInteger> getValue() {
        return errorsByURL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpErrorCodeKey && ((HttpErrorCodeKey) o).errorCode == errorCode;
    }

    @Override
    public int hashCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return String.valueOf(errorCode);
    }
}
