/*
 * Selects classes whose name satisfies a StringMatchBoot matcher and, within them, methods by one
 * of three rules picked by the public constructor. Each public constructor turns its method
 * criterion into a BiPredicate and passes it, with the raw criterion, to the private constructor.
 * matchesMethod then only runs that predicate.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Matches classes by name, and methods by exact signature, a name matcher or a set of names.
 */
public class MatchClassNameFilter implements ClassFilter {

    private final StringMatchBoot classNameMatcher;
    /**
     * The raw method criterion (a MethodInfo, a matcher or a name set), kept only for toString.
     */
    private final Object methods;
    private final BiPredicate<String, String[]> methodMatcher;

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, MethodInfo methodInfo) {
        this(classNameMatcher, methodInfo, methodInfo::matches);
    }

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, StringMatchBoot methodNameMatcher) {
        // Parameter types are ignored, so every overload whose name the matcher accepts is
        // selected, e.g. both run() and run(int).
        this(classNameMatcher, methodNameMatcher, (name, types) -> methodNameMatcher.matches(name));
    }

    public MatchClassNameFilter(StringMatchBoot classNameMatcher, Set<String> methodNames) {
        // Matches by exact name membership. The set is held as given, so later changes to it
        // change what matches.
        this(classNameMatcher, methodNames, (name, types) -> methodNames.contains(name));
    }

    private MatchClassNameFilter(StringMatchBoot classNameMatcher, Object methods,
                                 BiPredicate<String, String[]> methodMatcher) {
        this.classNameMatcher = classNameMatcher;
        this.methods = methods;
        this.methodMatcher = methodMatcher;
    }

    @Override
    public boolean matchesClass(BasicClassInfo classInfo) {
        return classNameMatcher.matches(classInfo.getClassName());
    }

    @Override
    public boolean matchesMethod(String methodName, String[] parameterTypeNames) {
        return methodMatcher.test(methodName, parameterTypeNames);
    }

    @Override
    public String toString() {
        return "MatchClassNameFilter[" + classNameMatcher + ", " + methods + "]";
    }
}
