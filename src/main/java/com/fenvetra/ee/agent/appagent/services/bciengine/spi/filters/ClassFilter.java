package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * Decides which classes, and which of their methods, a rule applies to.
 */
public interface ClassFilter {

    /**
     * Whether the class (by its name, and its superclasses and interfaces) is one the rule is for.
     */
    boolean matchesClass(BasicClassInfo classInfo);

    /**
     * Whether a method of a matching class is one the rule is for. Constructors are named
     * "&lt;init&gt;"; parameter types are fully qualified names, arrays as "int[]".
     */
    default boolean matchesMethod(String methodName, String[] parameterTypeNames) {
        return true;
    }
}
