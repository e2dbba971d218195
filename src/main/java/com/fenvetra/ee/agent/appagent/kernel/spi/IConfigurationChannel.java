package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's channel to the controller.
 */
public interface IConfigurationChannel {

    /**
     * @return true once the controller has answered the node's registration
     */
    boolean isControllerCommunicationActive();

    /**
     * Posts the body to the controller's path (e.g. "/events").
     *
     * @return false, after logging, when the controller does not answer 200
     */
    boolean post(String path, String body);
}
