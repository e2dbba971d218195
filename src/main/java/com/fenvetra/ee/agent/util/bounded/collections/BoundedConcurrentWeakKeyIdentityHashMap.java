package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A concurrent map with weak keys compared by identity, taking no new keys once it holds limit
 * entries (the first refusal is logged; a refused putIfAbsent returns the given value). Entries
 * whose keys were garbage-collected are dropped, on the next write and every few seconds on the
 * agent scheduler, and their values handed to the StaleEntryListener.
 */
public class BoundedConcurrentWeakKeyIdentityHashMap<K, V> extends AdaptableConcurrentHashMap<K, V> {
    private static final long EXPUNGE_INTERVAL_SECONDS = 10L;

    private final int limit;
    private final String serviceName;
    private final String limitPropertyName;
    private final IADLogger logger;
    private final AtomicBoolean limitLogged = new AtomicBoolean();

    public BoundedConcurrentWeakKeyIdentityHashMap(IAgentSchedulerManager schedulerManager, int limit,
                                                   String serviceName, String limitPropertyName,
                                                   StaleEntryListener<V> listener, IADLogger logger) {
        super(listener, Option.WEAK_KEYS, Option.IDENTITY_COMPARISONS);
        this.limit = limit;
        this.serviceName = serviceName;
        this.limitPropertyName = limitPropertyName;
        this.logger = logger;
        IAgentScheduledExecutorService scheduler = schedulerManager != null ? schedulerManager.getAgentGlobalScheduler() : null;
        if (scheduler != null) {
            Expunger expunger = new Expunger(this);
            expunger.future = scheduler.scheduleWithFixedDelay(expunger, EXPUNGE_INTERVAL_SECONDS,
                    EXPUNGE_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * The size without first dropping collected entries.
     */
    public int fastApproximateSize() {
        return super.entrySet().size();
    }

    private boolean refuses(K key) {
        if (size() < limit || containsKey(key)) {
            return false;
        }
        if (limitLogged.compareAndSet(false, true) && logger != null) {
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

    /**
     * Holds the map weakly, and stops once the map itself is gone.
     */
    private static final class Expunger implements IAgentRunnable {
        private final WeakReference<BoundedConcurrentWeakKeyIdentityHashMap<?, ?>> mapRef;
        volatile IAgentScheduledFuture future;

        Expunger(BoundedConcurrentWeakKeyIdentityHashMap<?, ?> map) {
            this.mapRef = new WeakReference<BoundedConcurrentWeakKeyIdentityHashMap<?, ?>>(map);
        }

        @Override
        public void run() {
            BoundedConcurrentWeakKeyIdentityHashMap<?, ?> map = mapRef.get();
            if (map != null) {
                map.expungeStaleEntries();
            } else if (future != null) {
                future.cancel(false);
            }
        }
    }
}
