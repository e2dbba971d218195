package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;

/**
 * A hash set that takes no new elements once it holds limit of them; the first refusal is logged.
 * Not thread-safe, like HashSet.
 */
public class BoundedHashSet<E> extends HashSet<E> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(BoundedHashSet.class.getName());
    private static final long serialVersionUID = 1L;

    private final int limit;
    private final String serviceName;
    private final String limitPropertyName;
    private boolean limitLogged;

    public BoundedHashSet(int limit, String serviceName, String limitPropertyName) {
        this.limit = limit;
        this.serviceName = serviceName;
        this.limitPropertyName = limitPropertyName;
    }

    @Override
    public boolean add(E element) {
        if (size() >= limit && !contains(element)) {
            if (!limitLogged) {
                limitLogged = true;
                logger.warn("Set [" + limitPropertyName + "] of " + serviceName + " reached its limit of " + limit
                        + " elements; new elements are dropped");
            }
            return false;
        }
        return super.add(element);
    }
}
