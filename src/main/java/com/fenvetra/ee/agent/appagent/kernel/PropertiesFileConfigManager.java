/*
 * Holds the node properties read from a properties file and keeps them current: the constructor
 * loads the file once, then schedules reload every 10 seconds, which re-reads the file only when
 * its modification time differs from the last one seen. Each reload swaps in a fresh map and
 * notifies two kinds of listener. Service listeners get one callback per watched name whose value
 * changed, and setter listeners have their @NodeProperty methods invoked by reflection with
 * converted values. Registering either kind delivers the current values at once.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Node properties from conf/agent.properties, re-read when it changes, for listeners and @NodeProperty setters.
 */
public class PropertiesFileConfigManager implements IConfigManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger(PropertiesFileConfigManager.class.getName());
    /**
     * Used both as the first delay and as the gap between the end of one reload and the start of
     * the next, in seconds.
     */
    private static final long POLL_INTERVAL_IN_SECONDS = 10;

    private final File file;
    /**
     * Copy-on-write lists let reload iterate while other threads add registrations.
     */
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
    private final List<Object> setterListeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole on each reload and never changed after it is assigned, so volatile is enough
     * for readers of getNodeProperty.
     */
    private volatile Map<String, String> properties = new HashMap<>();
    /**
     * Starts at -1 so the first reload always reads. File.lastModified gives 0 for a missing file,
     * so a missing file is read as empty once and then skipped until it appears.
     */
    private long lastModified = -1;

    public PropertiesFileConfigManager(File file, IAgentScheduledExecutorService scheduler) {
        this.file = file;
        // Loaded before scheduling, so getNodeProperty answers right after construction.
        reload();
        scheduler.scheduleWithFixedDelay(this::reload, POLL_INTERVAL_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
    }

    @Override
    public String getNodeProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void registerConfigPropertyChangeListener(Object listener) {
        setterListeners.add(listener);
        // A null old map means every marked setter is called, with its default for unset keys.
        applySetters(listener, null);
    }

    @Override
    public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener listener) {
        serviceListeners.add(new ServiceListener(serviceName, propertyNames, listener));
        for (String name : propertyNames) {
            // Unset names are skipped here, whereas reload reports a removed name with a null
            // value.
            if (properties.containsKey(name)) {
                listener.servicePropertyChanged(serviceName, name, properties.get(name));
            }
        }
    }

    // Re-reads a changed file and tells every listener of the values that differ.
    synchronized void reload() {
        long modified = file.lastModified();
        // Only the timestamp is compared, so an edit that keeps the same modification time is not
        // seen.
        if (modified == lastModified) {
            return;
        }
        lastModified = modified;
        Properties read = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                read.load(in);
            } catch (IOException e) {
                logger.warn("Cannot read node properties from " + file, e);
                return;
            }
        }
        Map<String, String> newProperties = new HashMap<>();
        for (String name : read.stringPropertyNames()) {
            // Values are trimmed, so "true " and "true" compare equal and a blank value becomes
            // empty.
            newProperties.put(name, read.getProperty(name).trim());
        }
        // The previous snapshot is kept so that the change checks below compare against it.
        Map<String, String> old = properties;
        properties = newProperties;
        logger.info("Node properties read from " + file + ": " + newProperties);
        for (ServiceListener entry : serviceListeners) {
            for (String name : entry.propertyNames()) {
                // Objects.equals treats a name absent from both maps as unchanged, and a removed
                // name passes null to the listener.
                if (!Objects.equals(old.get(name), newProperties.get(name))) {
                    entry.listener().servicePropertyChanged(entry.serviceName(), name, newProperties.get(name));
                }
            }
        }
        for (Object listener : setterListeners) {
            applySetters(listener, old);
        }
    }

    // Calls each marked setter with the value (else its default); given old values, only where they changed.
    private void applySetters(Object listener, Map<String, String> old) {
        for (Method method : listener.getClass().getMethods()) {
            NodeProperty property = method.getAnnotation(NodeProperty.class);
            if (property == null || method.getParameterCount() != 1) {
                continue;
            }
            String value = properties.get(property.key());
            // The raw file values are compared before defaulting, so removing a key still calls
            // the setter with its default.
            if (old != null && Objects.equals(value, old.get(property.key()))) {
                continue;
            }
            if (value == null) {
                value = property.defaultValue();
            }
            try {
                Object arg = convert(value, method.getParameterTypes()[0]);
                // Null means no conversion: either an empty value for a non-String parameter or an
                // unsupported type. In that case the setter is not called.
                if (arg != null) {
                    method.invoke(listener, arg);
                }
            } catch (Exception e) {
                logger.warn("Cannot apply node property " + property.key() + "=" + value + " to " + listener.getClass().getName(), e);
            }
        }
    }

    /**
     * Example: "42" for int gives 42. "yes" for boolean gives false, because Boolean.valueOf
     * accepts only "true", ignoring case. "x" for long throws.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (value.isEmpty()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * Pairs a service name with the property names it watches; the array is kept as passed.
     */
    private record ServiceListener(String serviceName, String[] propertyNames, IServicePropertyListener listener) {
    }
}
