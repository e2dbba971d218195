package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Something the agent runs and keeps by name among its running services.
 */
public interface Service {

    String getName();
}
