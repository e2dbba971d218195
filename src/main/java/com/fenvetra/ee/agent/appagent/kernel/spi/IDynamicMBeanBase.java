/*
 * Lets an MBean receive an ObjectName through setObjectName.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

public interface IDynamicMBeanBase {

    void setObjectName(ObjectName on);
}
