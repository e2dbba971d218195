/*
 * Holds one setting, the delay before MBean registration. The config manager sets it through the
 * annotated setter once the constructor has registered this object as a property change listener.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;

public class JMXServiceConfig {

    private volatile int jmxServerMBeanFinderDelayInSeconds = 0;

    @Inject
    public JMXServiceConfig(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public int getJmxServerMBeanFinderDelayInSeconds() {
        return jmxServerMBeanFinderDelayInSeconds;
    }

    @NodeProperty(key = "jmx-server-mbean-finder-delay-in-seconds",
            description = "Seconds after agent start before the agent registers its MBeans",
            defaultValue = "0")
    public void setJmxServerMBeanFinderDelayInSeconds(int delayInSeconds) {
        // Negative values are ignored and the previous delay is kept, e.g. setting -5 after 30
        // leaves 30.
        if (delayInSeconds >= 0) {
            this.jmxServerMBeanFinderDelayInSeconds = delayInSeconds;
        }
    }
}
