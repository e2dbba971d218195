package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;

public class TransformationRule {

    private final ClassFilter classFilter;
    private final Class<?> interceptorClass;

    public TransformationRule(ClassFilter classFilter, Class<?> interceptorClass) {
        this.classFilter = classFilter;
        this.interceptorClass = interceptorClass;
    }

    // No interceptor reads the custom context.
    public TransformationRule(ClassFilter classFilter, Class<?> interceptorClass, Object customContext) {
        this(classFilter, interceptorClass);
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    public Class<?> getInterceptorClass() {
        return interceptorClass;
    }

    @Override
    public String toString() {
        return "TransformationRule[" + classFilter + " -> " + interceptorClass.getName() + "]";
    }
}
