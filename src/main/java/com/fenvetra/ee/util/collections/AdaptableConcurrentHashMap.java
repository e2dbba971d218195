/*
 * Keeps entries in a ConcurrentHashMap keyed by private Key wrappers. The two options, fixed at
 * construction, decide whether a Key holds its referent strongly or only weakly, and whether
 * hashing and equality use identity or equals. put, putIfAbsent, remove and size first drain the
 * reference queue, so entries of collected keys leave lazily; get, containsKey, clear and the
 * entry set do not drain. Probe Keys built for lookups carry no queue.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map whose keys are compared by identity and/or held weakly, as the options say. An
 * entry whose weak key was collected is dropped (its value handed to the StaleEntryListener); until
 * then iteration shows it with a null key. Null keys find nothing.
 */
public class AdaptableConcurrentHashMap<K, V> extends AbstractMap<K, V> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AdaptableConcurrentHashMap.class.getName());

    public enum Option {
        IDENTITY_COMPARISONS,
        WEAK_KEYS
    }

    public interface StaleEntryListener<V> {
        void removedValue(V lostEntry);
    }

    private final ConcurrentHashMap<Key, V> map = new ConcurrentHashMap<>();
    private final boolean identity;
    private final boolean weak;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final StaleEntryListener<V> listener;

    public AdaptableConcurrentHashMap(Option... options) {
        this(null, options);
    }

    protected AdaptableConcurrentHashMap(StaleEntryListener<V> listener, Option... options) {
        List<Option> list = Arrays.asList(options);
        this.identity = list.contains(Option.IDENTITY_COMPARISONS);
        this.weak = list.contains(Option.WEAK_KEYS);
        this.listener = listener;
    }

    // Drops the entries whose keys were collected and tells the listener of each value
    protected void expungeStaleEntries() {
        // Each polled reference is a Key queued when its weak referent was collected; a Key with a
        // lost referent still equals itself, so map.remove(ref) finds its entry.
        for (Reference<?> ref; (ref = queue.poll()) != null; ) {
            V value = map.remove(ref);
            // Null when no entry is stored under this exact Key object, so nothing is reported.
            if (value != null && listener != null) {
                // A failing listener is logged and the loop goes on, so later stale entries are
                // still removed.
                try {
                    listener.removedValue(value);
                } catch (RuntimeException e) {
                    logger.error("Stale entry listener failed", e);
                }
            }
        }
    }

    @Override
    public V get(Object key) {
        // The probe Key hashes the same way as the stored one, so an equal key (with identity, the
        // same object) lands in its bucket.
        return key == null ? null : map.get(new Key(key, null));
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && map.containsKey(new Key(key, null));
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        // Registered with the queue, so with WEAK_KEYS the collection of the key enqueues this Key
        // for expungeStaleEntries.
        return map.put(new Key(key, queue), value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        expungeStaleEntries();
        return map.putIfAbsent(new Key(key, queue), value);
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        return key == null ? null : map.remove(new Key(key, null));
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public void clear() {
        // No drain here; references polled later find no entry and are skipped.
        map.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                // Each backing entry is copied into an immutable pair, so setValue is unsupported;
                // a weak key collected but not yet drained appears as null.
                return map.entrySet().stream()
                        .map(e -> (Map.Entry<K, V>) new SimpleImmutableEntry<K, V>((K) e.getKey().key(), e.getValue())).iterator();
            }

            @Override
            public int size() {
                // Unlike the outer size(), this does not drain the queue.
                return map.size();
            }
        };
    }

    // Held strongly or weakly; a collected key equals only itself, so its entry can still be removed
    private final class Key extends WeakReference<Object> {
        /**
         * Keeps the key reachable when WEAK_KEYS is off; null in weak mode.
         */
        private final Object strong;
        /**
         * Computed once, so the hash stays fixed after a weak referent is collected and removal
         * still finds the bucket.
         */
        private final int hash;

        Key(Object key, ReferenceQueue<Object> q) {
            super(key, weak ? q : null);
            this.strong = weak ? null : key;
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
        }

        Object key() {
            return weak ? get() : strong;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            Object a = key(), b = o instanceof AdaptableConcurrentHashMap.Key ? ((Key) o).key() : null;
            // With identity, "a" and new String("a") are two keys; without it, they match. Once
            // either referent is collected, a or b is null and only the same Key object is equal.
            return o == this || a != null && b != null && (identity ? a == b : a.equals(b));
        }
    }
}
