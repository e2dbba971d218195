package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.management.ObjectName;

/**
 * What a dynamic service may use of the manager that loaded it.
 */
public interface IDynamicServiceManager {

    /**
     * @return the registered name, or the requested one when the registration was queued for later
     */
    ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService);

    void deregisterMBean(ObjectName on);

    String[] getMBeanServerDomainNames();

    String getNodeProperty(String key);

    IADLogger createLogger(String name);
}
