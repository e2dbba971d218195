/*
 * Receives a watched property's new value, which is null once the property is removed.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServicePropertyListener {

    void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue);
}
