package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches classes by name, and their methods by one of: an exact method (name and parameter
 * types), a method name matcher, or a set of method names.
 */
public class MatchClassNameFilter implements ClassFilter {

    private final StringMatchBoot classNameMatcher;
    private final MethodInfo methodInfo;
    private final StringMatchBoot methodNameMatcher;
    private final Set<String> methodNames;

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, MethodInfo methodInfo) {
        this(classNameMatcher, methodInfo, null, null);
    }

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, StringMatchBoot methodNameMatcher) {
        this(classNameMatcher, null, methodNameMatcher, null);
    }

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, Set<String> methodNames) {
        this(classNameMatcher, null, null, Collections.unmodifiableSet(new HashSet<String>(methodNames)));
    }

    private MatchClassNameFilter(StringMatchBoot classNameMatcher, MethodInfo methodInfo,
                                 StringMatchBoot methodNameMatcher, Set<String> methodNames) {
        this.classNameMatcher = classNameMatcher;
        this.methodInfo = methodInfo;
        this.methodNameMatcher = methodNameMatcher;
        this.methodNames = methodNames;
    }

    @Override
    public boolean matchesClass(BasicClassInfo classInfo) {
        return classNameMatcher.matches(classInfo.getClassName());
    }

    @Override
    public boolean matchesMethod(String methodName, String[] parameterTypeNames) {
        if (methodInfo != null) {
            return methodInfo.matches(methodName, parameterTypeNames);
        }
        if (methodNameMatcher != null) {
            return methodNameMatcher.matches(methodName);
        }
        return methodNames.contains(methodName);
    }

    @Override
    public String toString() {
        Object methods = methodInfo != null ? methodInfo : (methodNameMatcher != null ? methodNameMatcher : methodNames);
        return "MatchClassNameFilter[" + classNameMatcher + ", " + methods + "]";
    }
}
