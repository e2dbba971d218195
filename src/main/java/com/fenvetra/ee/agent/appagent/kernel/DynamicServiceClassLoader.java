/*
 * Class loader for one dynamic service: jar URLs are added one at a time, either a named jar or
 * every jar in a directory. Classes are searched in the parent first and then in the URLs in the
 * order they were added.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Loads one dynamic service: its jar, then the jars of a directory, parent first.
 */
public class DynamicServiceClassLoader extends URLClassLoader {

    static {
        // Registering in the static initialiser lets the JDK lock per class name instead of on the
        // whole loader while classes load concurrently.
        ClassLoader.registerAsParallelCapable();
    }

    private final IADLogger logger;

    public DynamicServiceClassLoader(ClassLoader parent, IADLogger logger, IJava9Util java9Util) {
        // Starts with no URLs; addJarFile and addDirectoryContainingJars fill them in afterwards.
        super(new URL[0], parent);
        this.logger = logger;
    }

    public void addJarFile(String jarFileName) throws IOException {
        File jarFile = new File(jarFileName);
        // A path that is not a regular file, including a directory or a missing path, is rejected
        // before it reaches the URL list.
        if (!jarFile.isFile()) {
            throw new IOException("Service jar " + jarFile.getAbsolutePath() + " does not exist");
        }
        addURL(jarFile.toURI().toURL());
        if (logger.isDebugEnabled()) {
            logger.debug("Added " + jarFile.getAbsolutePath() + " to the service class loader");
        }
    }

    public void addDirectoryContainingJars(String directoryName) throws IOException {
        // listFiles returns null when the path is not a directory or cannot be read, and that is
        // turned into the IOException below.
        File[] jars = new File(directoryName).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            throw new IOException("Cannot list " + directoryName);
        }
        // listFiles gives no fixed order, so sorting by path fixes the search order. If two jars
        // hold the same class, the one that sorts first wins.
        Arrays.sort(jars);
        for (File jar : jars) {
            if (jar.isFile()) {
                addJarFile(jar.getAbsolutePath());
            }
        }
    }

    // Nothing here needs the service's module.
    public void setServiceModule(Object serviceModule) {
    }
}
