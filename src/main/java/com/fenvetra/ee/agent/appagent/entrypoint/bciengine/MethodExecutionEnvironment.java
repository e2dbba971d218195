/*
 * Bundles the object, class name and method name of one intercepted call. All three are set once
 * by the constructor, held in final fields and only read back through getters, so an instance
 * never changes after it is built.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * One intercepted call as a tracked interceptor sees it.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
