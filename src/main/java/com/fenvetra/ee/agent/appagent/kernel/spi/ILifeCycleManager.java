package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventHandler;

import java.util.Map;

/**
 * Starts the agent's services and keeps them.
 */
public interface ILifeCycleManager {

    /**
     * @return the running services by name
     */
    Map<String, Service> getRunningServices();

    IEventHandler getEventHandler();
}
