/*
 * Accepts agent events through publishEvent; flush asks for held events to be sent.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.events.AgentEventData;

public interface IEventService {

    void publishEvent(AgentEventData event);

    void flush();
}
