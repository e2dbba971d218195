/*
 * A class filter keyed on one super type name. It keeps the interface's default matchesMethod, so
 * every method of a matching class is selected.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;

/**
 * Matches the classes (not interfaces) that implement the named interface, directly or not.
 */
public class MatchInterfaceIdentificationFilter implements ClassFilter {

    private final String interfaceName;

    public MatchInterfaceIdentificationFilter(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @Override
    public boolean matchesClass(BasicClassInfo classInfo) {
        // Interfaces are excluded even when they extend the named one. The name is compared by
        // exact string equality with the entries of the super type set.
        return !classInfo.isInterface() && classInfo.getSuperTypeNames().contains(interfaceName);
    }

    @Override
    public String toString() {
        return "MatchInterfaceIdentificationFilter[" + interfaceName + "]";
    }
}
