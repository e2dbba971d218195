package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.ref.WeakReference;

/**
 * A concurrent map with weak identity keys that takes no new keys once it holds limit entries (a refused
 * putIfAbsent returns the given value). Entries of collected keys are dropped on writes and every 10
 * seconds on the agent scheduler, and their values handed to the listener.
 */
public class BoundedConcurrentWeakKeyIdentityHashMap<K, V> extends AdaptableConcurrentHashMap<K, V> {

    private final Limit limit;

    public BoundedConcurrentWeakKeyIdentityHashMap(IAgentSchedulerManager schedulerManager, int limit,
                                                   String serviceName, String limitPropertyName,
                                                   StaleEntryListener<V> listener, IADLogger logger) {
        super(listener, Option.WEAK_KEYS, Option.IDENTITY_COMPARISONS);
        this.limit = new Limit(limit, serviceName, limitPropertyName, logger);
        // The task holds the map weakly and stops once the map is gone
        WeakReference<BoundedConcurrentWeakKeyIdentityHashMap<K, V>> ref = new WeakReference<>(this);
        IAgentScheduledFuture[] future = new IAgentScheduledFuture[1];
        future[0] = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(() -> {
            BoundedConcurrentWeakKeyIdentityHashMap<K, V> map = ref.get();
            if (map != null) {
                map.expungeStaleEntries();
            } else {
                future[0].cancel(false);
            }
        }, 10L, 10L, AgentTimeUnit.SECONDS);
    }

    // The size without first dropping collected entries
    public int fastApproximateSize() {
        return entrySet().size();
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
