/*
 * Forwards every IAppTierNodeDeterminer call to an AppTierNodeDeterminerDelegate built over the
 * base install directory; when there is no delegate, each call returns null or false, does
 * nothing, or throws UnsupportedOperationException. Whether a delegate exists is decided once,
 * when the class loads, by a static check of the defining class loader. The check passes only for
 * a URLClassLoader that either already lists appagent-boot.jar or lets this class's code source be
 * located. In that second case, a sibling appagent-boot.jar is appended to the loader by
 * reflection when such a file exists.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.Collection;

public class AppTierNodeDeterminer implements IAppTierNodeDeterminer {

    public static final String ARE_CONFIG_FILE_CHANGES_REQUIRED_FUNCTION_NAME = "areConfigFileChangesRequired";

    public static final String MAKE_CONFIG_FILE_CHANGES_FUNCTION_NAME = "makeConfigFileChanges";

    /**
     * Evaluated during static initialization, before any constructor runs, so a jar the check
     * appends is already on the loader's path when the delegate is created.
     */
    private static final boolean CLASS_PATH_CONTAINS_LOG_CLASS = checkClassPathForPresenceOfLoggerClass();

    private final IAppTierNodeDeterminer appTierNodeDeterminerHelper;

    public AppTierNodeDeterminer() {
        // If the check failed, the helper stays null and every method below returns its fallback
        // instead of forwarding.
        if (CLASS_PATH_CONTAINS_LOG_CLASS) {
            appTierNodeDeterminerHelper = new AppTierNodeDeterminerDelegate(AgentEntryPoint.getBaseInstallDirectory());
        }
        else {
            System.out.println("Cannot create AppTierNodeDeterminerDelegate - class path does not contain required logger classes");
            appTierNodeDeterminerHelper = null;
        }
    }

    @Override
    public void setControllerConfigFile(String controllerConfigFile) {
        if (appTierNodeDeterminerHelper != null) {
            appTierNodeDeterminerHelper.setControllerConfigFile(controllerConfigFile);
        }
    }

    @Override
    public String[] getAppTierNode() {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.getAppTierNode();
        }
        return null;
    }

    @Override
    public boolean isCompatibleWithJavaAgent(String javaAgentVersion) {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.isCompatibleWithJavaAgent(javaAgentVersion);
        }
        return false;
    }

    @Override
    public Object executeGenericFunction(String functionName, Object ... args) throws UnsupportedOperationException {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.executeGenericFunction(functionName, args);
        }
        // With no delegate, every function name is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsBootstrapClassPath() {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.supportsBootstrapClassPath();
        }
        return false;
    }

    @Override
    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions()
    {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.getModifiedClassDefinitions();
        }
        return null;
    }

    private static boolean checkClassPathForPresenceOfLoggerClass()
    {
        boolean bReturn = false;

        try {
            ClassLoader classLoader = AppTierNodeDeterminer.class.getClassLoader();
            // Any other loader type, or a null URL array, skips the scan and leaves the result
            // false.
            if (classLoader instanceof URLClassLoader) {
                URLClassLoader urlClassLoader = (URLClassLoader)classLoader;

                // Check if appagent-boot.jar is on the class path. If it is not, add it when it sits next to this jar.
                URL[] classPath = urlClassLoader.getURLs();
                if (classPath != null) {
                    boolean appAgentBootOnClassPath = false;
                    // Matches on the suffix of the URL's file part, so a path such as
                    // /lib/appagent-boot.jar counts while a renamed copy does not.
                    for (URL nextClassPathEntry : classPath) {
                        String fileName = nextClassPathEntry.getFile();
                        if (fileName != null) {
                            if (fileName.endsWith("appagent-boot.jar")) {
                                bReturn = true;
                                appAgentBootOnClassPath = true;
                                break;
                            }
                        }
                    }
                    if (!appAgentBootOnClassPath) {
                        CodeSource codeSource = AppTierNodeDeterminer.class.getProtectionDomain().getCodeSource();
                        // Looks for the boot jar next to this class's own code location; for
                        // example, /agent/lib/x.jar gives /agent/lib/appagent-boot.jar. A null
                        // code source throws here, and the catch below leaves the result false.
                        String currentJarName = codeSource.getLocation().getFile();
                        File currentJarFile = new File(currentJarName);
                        File appAgentBootJarFile = new File(currentJarFile.getParent(), "appagent-boot.jar");
                        if (appAgentBootJarFile.exists()) {
                            appendToClassPath(urlClassLoader, appAgentBootJarFile);
                        }
                        // Set to true whether or not the sibling jar was found and appended.
                        bReturn = true;
                    }
                    return bReturn;
                }


            }
        }
        catch (Throwable t) {
            // Any failure, including a refused reflective call, is printed. The result is still
            // false at that point, so the method returns false.
            t.printStackTrace(System.err);
        }

        return bReturn;

    }

    // Adds the jar to the class loader through its protected addURL method
    private static void appendToClassPath(URLClassLoader urlClassLoader, File jarToAdd) throws Exception {
        // Looks on the loader's class, then up to URLClassLoader, for the closest declaration.
        Method addURLMethod = null;
        // The loop has no other exit: each miss moves to the superclass. It depends on some class
        // in the chain, up to URLClassLoader, declaring addURL. Running past Object would reach a
        // null class and throw, and that exception ends up in the caller's catch.
        for (Class<?> loaderClass = urlClassLoader.getClass(); addURLMethod == null; loaderClass = loaderClass.getSuperclass()) {
            try {
                addURLMethod = loaderClass.getDeclaredMethod("addURL", new Class[] {URL.class });
            } catch (NoSuchMethodException e) {
                // declared higher up
            }
        }
        // The previous accessibility is restored in the finally block, so the override lasts only
        // for this single invoke.
        boolean originalAccessibility = addURLMethod.isAccessible();
        addURLMethod.setAccessible(true);
        try {
            addURLMethod.invoke(urlClassLoader, jarToAdd.toURI().toURL());
        }
        finally {
            addURLMethod.setAccessible(originalAccessibility);
        }
    }

    @Override
    public boolean supportsDottedJavaAgentVersion() {
        if (appTierNodeDeterminerHelper != null) {
            return appTierNodeDeterminerHelper.supportsDottedJavaAgentVersion();
        }
        return false;
    }

}
