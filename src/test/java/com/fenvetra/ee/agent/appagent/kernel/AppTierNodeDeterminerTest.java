/*
 * Loads AppTierNodeDeterminer a second time through a URLClassLoader whose parent refuses the
 * agent packages, then drives it by reflection. It reads application, tier and node from a
 * controller-info.xml. Through executeGenericFunction, it reports whether new names differ and
 * then writes them.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class AppTierNodeDeterminerTest {

    @Test
    void anotherProgramReadsAndWritesNamesOnlyThroughAUrlClassLoader(@TempDir Path dir) throws Exception {
        // Loaded by the application class loader, which is no URLClassLoader: no delegate
        assertNull(new AppTierNodeDeterminer().getAppTierNode());

        // The names the reflected getAppTierNode must return first.
        Path file = dir.resolve("controller-info.xml");
        Files.writeString(file, "<controller-info><controller-host>localhost</controller-host><controller-port>8090</controller-port>"
                + "<application-name>App</application-name><tier-name>Tier</tier-name><node-name>Node</node-name></controller-info>");
        // The agent's classes seen through a folder beside appagent-boot.jar, which the loader then gets too
        Path agent = Files.createSymbolicLink(dir.resolve("agent"), Path.of(AppTierNodeDeterminer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // An empty jar beside the agent folder; after construction the test expects it as the
        // loader's second URL.
        new JarOutputStream(Files.newOutputStream(dir.resolve("appagent-boot.jar"))).close();
        URL classes = agent.toUri().toURL();
        // The agent's own classes come from a URLClassLoader, libraries from the test's loader
        ClassLoader withoutAgent = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing these packages makes the URLClassLoader define the agent classes
                // itself, so those classes see it as their loader.
                if (name.startsWith("com.fenvetra.") || name.startsWith("com.appdynamics.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, withoutAgent) { }) {
            Class<?> type = loader.loadClass(AppTierNodeDeterminer.class.getName());
            Object determiner = type.getConstructor().newInstance();
            // Index 0 is the agent folder passed in, so creating the determiner appended the boot
            // jar.
            assertEquals(dir.resolve("appagent-boot.jar").toUri().toURL(), loader.getURLs()[1]);
            // Reflection, because this class differs from the test's own AppTierNodeDeterminer and
            // a cast would fail.
            type.getMethod("setControllerConfigFile", String.class).invoke(determiner, file.toString());
            assertArrayEquals(new String[]{"App", "Tier", "Node"}, (String[]) type.getMethod("getAppTierNode").invoke(determiner));

            var generic = type.getMethod("executeGenericFunction", String.class, Object[].class);
            Object[] names = {"App2", "Tier2", "Node2"};
            // True, because the file still names App, Tier and Node.
            assertEquals(true, generic.invoke(determiner, AppTierNodeDeterminer.ARE_CONFIG_FILE_CHANGES_REQUIRED_FUNCTION_NAME, names));
            assertEquals(true, generic.invoke(determiner, AppTierNodeDeterminer.MAKE_CONFIG_FILE_CHANGES_FUNCTION_NAME, names));
            // False now that the file holds the new names.
            assertEquals(false, generic.invoke(determiner, AppTierNodeDeterminer.ARE_CONFIG_FILE_CHANGES_REQUIRED_FUNCTION_NAME, names));
            assertArrayEquals(names, (String[]) type.getMethod("getAppTierNode").invoke(determiner));
        }
    }
}
