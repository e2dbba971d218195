package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * One intercepted call as a tracked interceptor sees it. At method begin the thrown exception and
 * the return value are null.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] paramValues;
    private final Throwable thrownException;
    private final Object returnValue;
    private final int transformationId;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Throwable thrownException, Object returnValue, int transformationId) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
        this.thrownException = thrownException;
        this.returnValue = returnValue;
        this.transformationId = transformationId;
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

    public Object[] getParamValues() {
        return paramValues;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public int getTransformationId() {
        return transformationId;
    }
}
