/*
 * Pairs a service jar file name with its service configuration.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public interface IDynamicServiceInfo {

    String getServiceJarFileName();

    IServiceConfig getConfiguration();
}
