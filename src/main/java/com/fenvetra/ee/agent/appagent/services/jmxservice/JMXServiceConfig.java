package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;

/**
 * Settings of the agent's JMX use.
 */
public class JMXServiceConfig {

    private volatile int jmxServerMBeanFinderDelayInSeconds = 0;

    /**
     * Registers with the config manager, which applies the node property now and on each change.
     */
    @Inject
    public JMXServiceConfig(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * How long after start the agent waits before it registers its MBeans with the MBean server.
     */
    public int getJmxServerMBeanFinderDelayInSeconds() {
        return jmxServerMBeanFinderDelayInSeconds;
    }

    @NodeProperty(key = "jmx-server-mbean-finder-delay-in-seconds",
            description = "Seconds after agent start before the agent registers its MBeans",
            defaultValue = "0")
    public void setJmxServerMBeanFinderDelayInSeconds(int delayInSeconds) {
        // A negative value is ignored.
        if (delayInSeconds >= 0) {
            this.jmxServerMBeanFinderDelayInSeconds = delayInSeconds;
        }
    }
}
