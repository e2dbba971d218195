package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import java.util.HashSet;

/**
 * A hash set (not thread-safe) that takes no new elements once it holds limit of them.
 */
public class BoundedHashSet<E> extends HashSet<E> {

    private final Limit limit;

    public BoundedHashSet(int limit, String serviceName, String limitPropertyName) {
        this.limit = new Limit(limit, serviceName, limitPropertyName, ADLoggerFactory.getLogger(getClass().getName()));
    }

    @Override
    public boolean add(E element) {
        return !limit.refuses(size(), contains(element)) && super.add(element);
    }
}
