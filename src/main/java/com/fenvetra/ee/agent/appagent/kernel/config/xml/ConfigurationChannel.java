package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationContext;

/**
 * The agent's channel to the controller.
 */
public class ConfigurationChannel implements IConfigurationChannel {

    @Override
    public boolean isControllerCommunicationActive() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public IConfigurationContext getConfigurationContext() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public boolean isMarkNodeAsHistorical() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public void markNodeHistorical() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }
}
