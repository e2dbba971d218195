/*
 * Pairs a class filter with the listener to notify when a class matches it; the engine passes this
 * rule to the listener, so one listener can serve several rules and tell them apart.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;

public class ClassIdentificationRule {

    private final ClassFilter classFilter;
    private final IClassIdentificationListener listener;

    public ClassIdentificationRule(ClassFilter classFilter, IClassIdentificationListener listener) {
        this.classFilter = classFilter;
        this.listener = listener;
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    public IClassIdentificationListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "ClassIdentificationRule[" + classFilter + "]";
    }
}
