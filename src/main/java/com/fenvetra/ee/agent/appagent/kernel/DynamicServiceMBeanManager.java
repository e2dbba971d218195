package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;

import javax.management.ObjectName;

/**
 * Registers the MBeans of dynamic services with the platform MBean server.
 */
public class DynamicServiceMBeanManager {

    /**
     * @return the registered name, or null when the registration failed
     */
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }

    public void deregisterMBean(ObjectName on) {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }

    public String getDynamicServiceMBeanObjectNames() {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }

    public String[] getMBeanServerDomainNames() {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }
}
