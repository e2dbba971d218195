package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose key handling is chosen by options: keys compared by identity instead of
 * equals, and keys held weakly. An entry whose weak key was garbage-collected is dropped and its
 * value handed to the StaleEntryListener. Until then, iteration shows that entry with a null key.
 * Null keys and values are not stored; looking up a null key finds nothing.
 */
public class AdaptableConcurrentHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AdaptableConcurrentHashMap.class.getName());

    public enum Option {
        IDENTITY_COMPARISONS,
        WEAK_KEYS
    }

    public interface StaleEntryListener<V> {
        void removedValue(V lostEntry);
    }

    private final ConcurrentHashMap<Object, V> map = new ConcurrentHashMap<Object, V>();
    private final boolean identity;
    private final boolean weak;
    private final ReferenceQueue<Object> queue;
    private final StaleEntryListener<V> listener;
    private Set<Map.Entry<K, V>> entrySet;

    public AdaptableConcurrentHashMap(Option... options) {
        this(null, options);
    }

    protected AdaptableConcurrentHashMap(StaleEntryListener<V> listener, Option... options) {
        EnumSet<Option> set = EnumSet.noneOf(Option.class);
        for (Option option : options) {
            set.add(option);
        }
        this.identity = set.contains(Option.IDENTITY_COMPARISONS);
        this.weak = set.contains(Option.WEAK_KEYS);
        this.queue = weak ? new ReferenceQueue<Object>() : null;
        this.listener = listener;
    }

    private Object lookupKey(Object key) {
        if (weak) {
            return new WeakKey(key, identity, null);
        }
        return identity ? new IdentityKey(key) : key;
    }

    private Object storedKey(Object key) {
        if (weak) {
            return new WeakKey(key, identity, queue);
        }
        return identity ? new IdentityKey(key) : key;
    }

    @SuppressWarnings("unchecked")
    private K unwrap(Object stored) {
        if (stored instanceof WeakKey) {
            return (K) ((WeakKey) stored).get();
        }
        if (stored instanceof IdentityKey) {
            return (K) ((IdentityKey) stored).referent;
        }
        return (K) stored;
    }

    /**
     * Drops the entries whose keys were collected and tells the listener of each value.
     */
    protected void expungeStaleEntries() {
        if (queue == null) {
            return;
        }
        Reference<?> ref;
        while ((ref = queue.poll()) != null) {
            V value = map.remove(ref);
            if (value != null && listener != null) {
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
        if (key == null) {
            return null;
        }
        return map.get(lookupKey(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && map.containsKey(lookupKey(key));
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        return map.put(storedKey(key), value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        expungeStaleEntries();
        return map.putIfAbsent(storedKey(key), value);
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        if (key == null) {
            return null;
        }
        return map.remove(lookupKey(key));
    }

    @Override
    public boolean remove(Object key, Object value) {
        return key != null && value != null && map.remove(lookupKey(key), value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return key != null && map.replace(lookupKey(key), oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return key == null ? null : map.replace(lookupKey(key), value);
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            final Iterator<Map.Entry<Object, V>> it = map.entrySet().iterator();
            return new Iterator<Map.Entry<K, V>>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Map.Entry<K, V> next() {
                    final Map.Entry<Object, V> e = it.next();
                    return new AbstractMap.SimpleEntry<K, V>(unwrap(e.getKey()), e.getValue()) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public V setValue(V value) {
                            e.setValue(value);
                            return super.setValue(value);
                        }
                    };
                }

                @Override
                public void remove() {
                    it.remove();
                }
            };
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public void clear() {
            map.clear();
        }
    }

    private static final class IdentityKey {
        final Object referent;

        IdentityKey(Object referent) {
            this.referent = referent;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(referent);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).referent == referent;
        }
    }

    /**
     * A collected key equals only itself, so its entry can still be removed.
     */
    private static final class WeakKey extends WeakReference<Object> {
        private final int hash;
        private final boolean identity;

        WeakKey(Object referent, boolean identity, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.identity = identity;
            this.hash = identity ? System.identityHashCode(referent) : referent.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof WeakKey)) {
                return false;
            }
            Object a = get();
            Object b = ((WeakKey) o).get();
            return a != null && b != null && (identity ? a == b : a.equals(b));
        }
    }
}
