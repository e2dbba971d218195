package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

/**
 * Life cycle of an agent service: context, configuration, start, stop and hot disable/enable.
 */
public interface IAgentService extends Service {

    void setServiceContext(IServiceContext serviceContext);

    void configure(IServiceConfig serviceConfig) throws ConfigException;

    void start() throws ServiceStartException;

    /**
     * Called once every service of the agent has started.
     */
    void allServicesStarted();

    void stop() throws ServiceStopException;

    void hotDisable();

    void hotEnable();
}
