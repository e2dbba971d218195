package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

import java.util.Map;

/**
 * Builds the agent's object graph and starts its services.
 */
public class LifeCycleManager implements ILifeCycleManager {

    /**
     * Null until the agent has started.
     */
    private static volatile ServiceComponent injector;

    public static ServiceComponent getInjector() {
        return injector;
    }

    public IMetricHandler getMetricHandler() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    @Override
    public IEventHandler getEventHandler() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    @Override
    public Map<String, Service> getRunningServices() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }
}
