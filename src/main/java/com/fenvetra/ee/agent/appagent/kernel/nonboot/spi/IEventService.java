package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.events.AgentEventData;

public interface IEventService {

    /**
     * Queues the event for the next send.
     */
    void publishEvent(AgentEventData event);

    /**
     * Sends the events not yet sent.
     */
    void flush();
}
