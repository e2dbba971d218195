/*
 * Describes one method by its name and exact parameter type names, so MatchClassNameFilter can
 * select a single overload.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import java.util.Arrays;

public class MethodInfo {

    private final String methodName;
    private final String[] parameterTypes;

    public MethodInfo(String methodName, String[] parameterTypes) {
        this.methodName = methodName;
        // Cloned so the caller cannot alter the signature after construction; a null array throws
        // here.
        this.parameterTypes = parameterTypes.clone();
    }

    public boolean matches(String name, String[] parameterTypeNames) {
        return methodName.equals(name) && Arrays.equals(parameterTypes, parameterTypeNames);
    }

    @Override
    public String toString() {
        return methodName + "(" + String.join(",", parameterTypes) + ")";
    }
}
