package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's node properties.
 */
public interface IConfigManager {

    /**
     * @return the current value of the node property, or null when it is not set
     */
    String getNodeProperty(String key);

    /**
     * Registers an object whose setters are marked with
     * {@link com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty}: each is called with the
     * current value now and with each new value later.
     */
    void registerConfigPropertyChangeListener(Object listener);

    /**
     * Registers a listener told of the current and later values of the named properties of a service.
     */
    void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener listener);
}
