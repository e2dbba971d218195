/*
 * Carries the class facts that ClassFilter.matchesClass decides on; the super type set is what
 * interface-based filters search.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A class by dotted name, whether it is an interface, and the names of all its super types.
 */
public class BasicClassInfo {

    private final String className;
    private final boolean isInterface;
    private final Set<String> superTypeNames;

    public BasicClassInfo(String className, boolean isInterface, Collection<String> superTypeNames) {
        this.className = className;
        this.isInterface = isInterface;
        // Copies the names into an insertion-ordered set, so duplicates collapse, later changes to
        // the caller's collection do not show, and the returned set cannot be modified; a null
        // collection throws NullPointerException here.
        this.superTypeNames = Collections.unmodifiableSet(new LinkedHashSet<String>(superTypeNames));
    }

    public String getClassName() {
        return className;
    }

    public boolean isInterface() {
        return isInterface;
    }

    public Set<String> getSuperTypeNames() {
        return superTypeNames;
    }

    @Override
    public String toString() {
        return className;
    }
}
