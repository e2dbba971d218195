package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * What a dynamic service's directory holds: its jar and its configuration.
 */
public interface IDynamicServiceInfo {

    String getServiceJarFileName();

    IServiceConfig getConfiguration();
}
