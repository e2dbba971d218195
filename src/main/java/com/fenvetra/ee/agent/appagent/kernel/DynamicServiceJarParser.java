package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;

import java.io.IOException;

/**
 * Reads a dynamic service's directory: its jar and its service.properties.
 */
public class DynamicServiceJarParser {

    public IDynamicServiceInfo parseServiceInfo(String serviceDirectory, String serviceName) throws IOException, ConfigException {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }
}
