package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/**
 * A service's configuration: the class that implements it and its properties.
 */
public interface IServiceConfig {

    String getServiceImplementationClassName();

    Map<String, String> getConfigProperties();
}
