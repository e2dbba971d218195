package com.fenvetra.ee.agent.appagent.java9;

/**
 * Module operations of Java 9 and later. Modules are passed as Object so that callers need no
 * Java 9 types.
 */
public interface IJava9Util {

    /**
     * @return the module of the class (a java.lang.Module)
     */
    Object getModuleForClass(Class<?> clazz);

    /**
     * Exports the named packages of the module to all unnamed modules.
     */
    void addExportsToAll(Object module, String[] packageNames);
}
