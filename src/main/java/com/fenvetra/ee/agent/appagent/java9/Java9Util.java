/*
 * Implements the module operations for Java 9 and later by casting the Object handles to
 * java.lang.Module. Modules are handed out by getModuleForClass and passed back into
 * addExportsToAll. A class loaded from the class path yields an unnamed module, for which
 * addExportsToAll does nothing.
 */
package com.fenvetra.ee.agent.appagent.java9;

import java.util.LinkedHashSet;
import java.util.Set;

public class Java9Util implements IJava9Util {

    @Override
    public Object getModuleForClass(Class<?> clazz) {
        return clazz.getModule();
    }

    // Exports to the unnamed modules of the module's, the context and the system class loaders.
    @Override
    public void addExportsToAll(Object module, String[] packageNames) {
        // The argument must be a java.lang.Module, such as one returned by getModuleForClass; any
        // other object fails this cast.
        Module source = (Module) module;
        if (!source.isNamed() || packageNames == null) {
            return;
        }
        // A LinkedHashSet keeps the targets in insertion order and drops repeats, so when two of
        // the loaders are the same, its unnamed module is exported to only once.
        Set<Module> targets = new LinkedHashSet<Module>();
        if (source.getClassLoader() != null) {
            targets.add(source.getClassLoader().getUnnamedModule());
        }
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            targets.add(contextLoader.getUnnamedModule());
        }
        // The system loader's unnamed module is always a target, even when the module's own loader
        // is null, as it is for the boot layer.
        targets.add(ClassLoader.getSystemClassLoader().getUnnamedModule());
        for (String packageName : packageNames) {
            // A package that is already exported to everyone needs no extra qualified exports, so
            // it is skipped.
            if (source.isExported(packageName)) {
                continue;
            }
            for (Module target : targets) {
                source.addExports(packageName, target);
            }
        }
    }
}
