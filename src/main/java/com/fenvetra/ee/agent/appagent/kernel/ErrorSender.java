package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Sends an agent event to the controller, retrying on the scheduler while the channel is inactive.
 */
public class ErrorSender {

    private final AgentEventData eventData;
    private final IAgentScheduledExecutorService scheduler;

    public ErrorSender(AgentEventData eventData, IAgentScheduledExecutorService scheduler) {
        this.eventData = eventData;
        this.scheduler = scheduler;
    }

    public void attemptToSend() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }
}
