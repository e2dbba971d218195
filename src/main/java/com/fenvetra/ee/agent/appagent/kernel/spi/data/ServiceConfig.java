/*
 * Stores both values in final fields and returns them as given. The map is the caller's own, not a
 * copy, so later changes to it show through getConfigProperties.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

public class ServiceConfig implements IServiceConfig {

    private final String serviceImplementationClassName;
    private final Map<String, String> configProperties;

    public ServiceConfig(String serviceImplementationClassName, Map<String, String> configProperties) {
        this.serviceImplementationClassName = serviceImplementationClassName;
        this.configProperties = configProperties;
    }

    @Override
    public String getServiceImplementationClassName() {
        return serviceImplementationClassName;
    }

    @Override
    public Map<String, String> getConfigProperties() {
        return configProperties;
    }
}
