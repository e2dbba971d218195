package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

public interface ClassFilter {

    boolean matchesClass(BasicClassInfo classInfo);

    // Constructors are "<init>"; parameter types are qualified names, arrays as "int[]".
    default boolean matchesMethod(String methodName, String[] parameterTypeNames) {
        return true;
    }
}
