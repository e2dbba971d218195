/*
 * Names a service's implementation class and gives its string config properties.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

public interface IServiceConfig {

    String getServiceImplementationClassName();

    Map<String, String> getConfigProperties();
}
