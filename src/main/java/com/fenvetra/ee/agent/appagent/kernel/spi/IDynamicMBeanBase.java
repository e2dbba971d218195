package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

/**
 * An MBean that a dynamic service (or its manager) registers; told the name it was registered under.
 */
public interface IDynamicMBeanBase {

    void setObjectName(ObjectName on);
}
