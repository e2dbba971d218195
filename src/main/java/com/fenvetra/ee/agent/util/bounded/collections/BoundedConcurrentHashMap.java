package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * A concurrent map that takes no new keys once it holds limit entries. A refused putIfAbsent returns
 * the given value, so the caller sees it as not added.
 */
public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> {

    private final Limit limit;

    public BoundedConcurrentHashMap(int limit, String serviceName, String limitPropertyName) {
        this.limit = new Limit(limit, serviceName, limitPropertyName, ADLoggerFactory.getLogger(getClass().getName()));
    }

    @Override
    public V put(K key, V value) {
        return limit.refuses(size(), containsKey(key)) ? null : super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return limit.refuses(size(), containsKey(key)) ? value : super.putIfAbsent(key, value);
    }
}
