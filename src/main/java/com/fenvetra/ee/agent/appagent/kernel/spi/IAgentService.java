/*
 * Contract of an agent service, itself a named Service. It receives a service context and an
 * IServiceConfig. configure, start and stop can fail with ConfigException, ServiceStartException
 * and ServiceStopException. It also has allServicesStarted, hotDisable and hotEnable hooks.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

public interface IAgentService extends Service {

    void setServiceContext(IServiceContext serviceContext);

    void configure(IServiceConfig serviceConfig) throws ConfigException;

    void start() throws ServiceStartException;

    void allServicesStarted();

    void stop() throws ServiceStopException;

    void hotDisable();

    void hotEnable();
}
