/*
 * Pairs a class filter, which picks the classes and methods to instrument, with the interceptor
 * class that handles them and an optional context object for it; all three are final and set once,
 * in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;

public class TransformationRule {

    private final ClassFilter classFilter;
    private final Class<?> interceptorClass;
    private final Object customContext;

    public TransformationRule(ClassFilter classFilter, Class<?> interceptorClass) {
        // The two-argument form leaves the custom context null.
        this(classFilter, interceptorClass, null);
    }

    // The custom context reaches the interceptor through BCIDispatcher.getCustomContext(transformationId).
    public TransformationRule(ClassFilter classFilter, Class<?> interceptorClass, Object customContext) {
        this.classFilter = classFilter;
        this.interceptorClass = interceptorClass;
        this.customContext = customContext;
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    public Class<?> getInterceptorClass() {
        return interceptorClass;
    }

    public Object getCustomContext() {
        return customContext;
    }

    @Override
    public String toString() {
        return "TransformationRule[" + classFilter + " -> " + interceptorClass.getName() + "]";
    }
}
