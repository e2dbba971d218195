package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

/**
 * The JMX management interface of {@link DynamicServiceManager}.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {

    String getDynamicServiceMBeanObjectNames();

    /**
     * @return the names of the loaded dynamic services, joined by commas
     */
    String getRegisteredDynamicServices();

    void deactivateService(String serviceName);

    void activateService(String serviceName);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String dirName);
}
