package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigManager {

    String getNodeProperty(String key);

    // Its @NodeProperty setters are called with the current value now and each new value later.
    void registerConfigPropertyChangeListener(Object listener);

    void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener listener);
}
