package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the agent hands to a service before configuring it.
 */
public interface IServiceContext {
}
