package com.fenvetra.ee.agent.appagent.java9;

/**
 * Module operations of Java 9+; modules are passed as Object.
 */
public interface IJava9Util {

    Object getModuleForClass(Class<?> clazz);

    void addExportsToAll(Object module, String[] packageNames);
}
