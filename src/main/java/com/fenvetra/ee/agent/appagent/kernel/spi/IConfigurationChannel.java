package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's channel to the controller.
 */
public interface IConfigurationChannel {

    /**
     * @return true once the controller has answered the node's registration
     */
    boolean isControllerCommunicationActive();
}
