/*
 * Supplies the agent's global scheduled executor, on which callers schedule repeating tasks.
 */
package com.fenvetra.ee.agent.configuration.spi;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public interface IAgentSchedulerManager {

    IAgentScheduledExecutorService getAgentGlobalScheduler();
}
