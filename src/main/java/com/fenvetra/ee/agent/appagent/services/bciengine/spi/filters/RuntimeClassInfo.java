package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A class that is loaded already.
 */
public class RuntimeClassInfo {

    private final Class<?> runtimeClass;

    public RuntimeClassInfo(Class<?> runtimeClass) {
        this.runtimeClass = runtimeClass;
    }

    public String getClassName() {
        return runtimeClass.getName();
    }

    public Class<?> getRuntimeClass() {
        return runtimeClass;
    }

    @Override
    public String toString() {
        return getClassName();
    }
}
