/*
 * Turns a service directory into service info. It loads service.properties, trims its values and
 * requires an implementation class. It then finds the service jar, either the one named in the
 * file or the only .jar in the directory. The file's absolute path and its modification time are
 * added to the config map, and the jar and config are returned through an anonymous
 * IDynamicServiceInfo.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a service directory: its jar and service.properties (plus the file's path and modification time).
 */
public class DynamicServiceJarParser {

    public static final String SERVICE_CLASS_PROPERTY = "service-implementation-class";
    public static final String SERVICE_JAR_PROPERTY = "service-jar";
    /**
     * Key in the config map under which the modification time of service.properties is stored, as
     * decimal milliseconds.
     */
    static final String LAST_MODIFIED_TIME_KEY = DynamicServiceManager.SERVICE_PROPERTIES + ".last.modified.time";

    public IDynamicServiceInfo parseServiceInfo(String serviceDirectory, String serviceName) throws IOException, ConfigException {
        File propertiesFile = new File(serviceDirectory, DynamicServiceManager.SERVICE_PROPERTIES);
        if (!propertiesFile.isFile()) {
            throw new ConfigException("Service " + serviceName + " has no " + propertiesFile);
        }
        // Taken before reading, so a change made while reading is seen on the next poll.
        long lastModified = propertiesFile.lastModified();
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
            properties.load(in);
        }
        Map<String, String> configProperties = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            // Only values are trimmed, not keys, so a property with trailing spaces in its value
            // still matches.
            configProperties.put(key, properties.getProperty(key).trim());
        }
        String className = configProperties.get(SERVICE_CLASS_PROPERTY);
        if (className == null || className.isEmpty()) {
            throw new ConfigException(propertiesFile + " does not name " + SERVICE_CLASS_PROPERTY);
        }
        final File jar = findJar(new File(serviceDirectory), configProperties.get(SERVICE_JAR_PROPERTY), serviceName);
        // These two entries overwrite any keys of the same name that appear in the file itself.
        configProperties.put(DynamicServiceManager.SERVICE_PROPERTIES, propertiesFile.getAbsolutePath());
        configProperties.put(LAST_MODIFIED_TIME_KEY, Long.toString(lastModified));
        final IServiceConfig config = new ServiceConfig(className, configProperties);
        // The anonymous info hands back the jar and config found above, unchanged on every call.
        return new IDynamicServiceInfo() {
            @Override
            public String getServiceJarFileName() {
                return jar.getAbsolutePath();
            }

            @Override
            public IServiceConfig getConfiguration() {
                return config;
            }
        };
    }

    private static File findJar(File serviceDirectory, String jarName, String serviceName) throws ConfigException {
        // A jar named in the properties is resolved relative to the service directory and must
        // exist as a regular file.
        if (jarName != null && !jarName.isEmpty()) {
            File jar = new File(serviceDirectory, jarName);
            if (!jar.isFile()) {
                throw new ConfigException("Service " + serviceName + ": " + jar + " does not exist");
            }
            return jar;
        }
        File[] jars = serviceDirectory.listFiles((dir, name) -> name.endsWith(".jar") && new File(dir, name).isFile());
        // Without a named jar, exactly one regular .jar file must be present: none or two or more
        // is an error. A directory that cannot be listed is reported as 0 found.
        if (jars == null || jars.length != 1) {
            throw new ConfigException("Service " + serviceName + ": expected one jar in " + serviceDirectory
                    + " (or " + SERVICE_JAR_PROPERTY + "), found " + (jars == null ? 0 : jars.length));
        }
        return jars[0];
    }
}
