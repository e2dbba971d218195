/*
 * Exposes ReflectionUtility's class-name helper, which returns "null" for a null class.
 */
package com.fenvetra.ee.agent.util.reflect;

public class AgentReflectionUtility {

    private AgentReflectionUtility() {
    }

    public static String getClassName(Class<?> cls) {
        return ReflectionUtility.getClassName(cls);
    }
}
