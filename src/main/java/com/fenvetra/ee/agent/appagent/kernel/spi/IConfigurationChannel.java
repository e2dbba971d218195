package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigurationChannel {

    // True once the controller has answered the node's registration.
    boolean isControllerCommunicationActive();

    // False, after logging, when the controller does not answer 200.
    boolean post(String path, String body);
}
