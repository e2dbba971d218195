/*
 * Registers and deregisters dynamic-service MBeans with the platform MBean server. It keeps a
 * concurrent set of the names registered through it, so that list can be reported as one
 * comma-separated string.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the MBeans of dynamic services (and of their manager) with the platform MBean server.
 */
public class DynamicServiceMBeanManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger(DynamicServiceMBeanManager.class.getName());

    /**
     * Concurrent set, because services can register and deregister from different threads. It
     * holds only names registered through this manager, not every MBean on the server.
     */
    private final Set<ObjectName> registeredNames = ConcurrentHashMap.newKeySet();

    /**
     * Package-private, so the command file processor can reach the same server. It looks up the
     * platform server on each call.
     */
    MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    // Null when the registration failed.
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        try {
            // The name the server returns is the one the MBean really got, which can differ from
            // the requested one. That returned name is what gets stored and passed to the MBean.
            ObjectName registered = getMBeanServer().registerMBean(mbean, on).getObjectName();
            registeredNames.add(registered);
            mbean.setObjectName(registered);
            logger.info("Registered MBean " + registered
                    + (associatedService != null ? " of service " + associatedService.getName() : ""));
            return registered;
        } catch (Exception e) {
            logger.warn("Cannot register MBean " + on + ": " + e);
            // Any registration error, such as a duplicate name, is logged, and the caller gets
            // null instead of an exception.
            return null;
        }
    }

    public void deregisterMBean(ObjectName on) {
        // The name is removed from the set before the server call, so a failed unregister still
        // drops it from the reported list.
        registeredNames.remove(on);
        try {
            getMBeanServer().unregisterMBean(on);
        } catch (Exception e) {
            logger.warn("Cannot deregister MBean " + on + ": " + e);
        }
    }

    public String getDynamicServiceMBeanObjectNames() {
        // Returns an empty string when nothing is registered; the order follows the set, not the
        // order of registration.
        return registeredNames.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public String[] getMBeanServerDomainNames() {
        return getMBeanServer().getDomains();
    }
}
