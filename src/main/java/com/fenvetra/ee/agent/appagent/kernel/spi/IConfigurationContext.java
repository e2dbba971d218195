package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the configuration channel knows of the running agent.
 */
public interface IConfigurationContext {

    ILifeCycleManager getLifeCycleManager();
}
