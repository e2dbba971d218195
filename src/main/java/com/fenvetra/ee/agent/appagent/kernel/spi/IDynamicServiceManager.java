package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.management.ObjectName;

public interface IDynamicServiceManager {

    // The registered name, or the requested one when the registration was queued.
    ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService);

    void deregisterMBean(ObjectName on);

    String[] getMBeanServerDomainNames();

    String getNodeProperty(String key);

    IADLogger createLogger(String name);
}
