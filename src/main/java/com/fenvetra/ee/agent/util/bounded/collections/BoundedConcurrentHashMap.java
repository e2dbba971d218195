package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * A concurrent map that takes no new keys once it holds limit entries; existing keys can still be
 * updated. The first refusal is logged. A refused putIfAbsent returns the given value, so the
 * caller sees it as not added.
 */
public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(BoundedConcurrentHashMap.class.getName());
    private static final long serialVersionUID = 1L;

    private final int limit;
    private final String serviceName;
    private final String limitPropertyName;
    private final AtomicBoolean limitLogged = new AtomicBoolean();

    public BoundedConcurrentHashMap(int limit, String serviceName, String limitPropertyName) {
        this.limit = limit;
        this.serviceName = serviceName;
        this.limitPropertyName = limitPropertyName;
    }

    private boolean refuses(Object key) {
        if (size() < limit || containsKey(key)) {
            return false;
        }
        if (limitLogged.compareAndSet(false, true)) {
            logger.warn("Map [" + limitPropertyName + "] of " + serviceName + " reached its limit of " + limit
                    + " entries; new keys are dropped");
        }
        return true;
    }

    @Override
    public V put(K key, V value) {
        return refuses(key) ? null : super.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return refuses(key) ? value : super.putIfAbsent(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return refuses(key) ? null : super.computeIfAbsent(key, mappingFunction);
    }
}
