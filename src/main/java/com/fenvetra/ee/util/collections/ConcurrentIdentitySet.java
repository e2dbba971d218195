package com.fenvetra.ee.util.collections;

import java.util.Collections;
import java.util.Set;

/**
 * A thread-safe set that compares its elements by identity.
 */
public class ConcurrentIdentitySet<E> {

    private final Set<E> set = Collections.newSetFromMap(
            new AdaptableConcurrentHashMap<E, Boolean>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS));

    public boolean add(E element) {
        return set.add(element);
    }

    public boolean remove(E element) {
        return set.remove(element);
    }

    // A live view, safe to iterate while other threads change the set
    public Set<E> getSet() {
        return set;
    }

    public int getSize() {
        return set.size();
    }
}
