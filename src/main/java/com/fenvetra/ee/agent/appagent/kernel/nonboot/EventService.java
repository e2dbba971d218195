/*
 * Buffers events in a bounded queue and sends them in batches to /events through the configuration
 * channel. Batches go out on a fixed-rate schedule or whenever flush is called, as one event per
 * line of the text body. A failed post puts the batch back in the queue for the next flush.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event handler and service: queues events and posts them on the scheduler, or at once on flush().
 */
public class EventService implements IEventHandler, IEventService {

    /**
     * At most 1000 events wait, and publishEvent drops any beyond that. Requeued events count
     * against the same limit.
     */
    private static final int MAX_QUEUED = 1000;

    private final IConfigurationChannel channel;
    private final Queue<AgentEventData> queue = new ConcurrentLinkedQueue<>();

    public EventService(IConfigurationChannel channel, IAgentScheduledExecutorService scheduler, int intervalInSeconds) {
        this.channel = channel;
        scheduler.scheduleAtFixedRate(this::flush, intervalInSeconds, intervalInSeconds, AgentTimeUnit.SECONDS);
    }

    @Override
    public IEventService getEventService() {
        return this;
    }

    @Override
    public void publishEvent(AgentEventData event) {
        if (queue.size() < MAX_QUEUED) {
            queue.add(event);
        }
    }

    @Override
    public synchronized void flush() {
        List<AgentEventData> events = new ArrayList<>();
        for (AgentEventData event; (event = queue.poll()) != null; ) {
            events.add(event);
        }
        if (events.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // Each event is written by its toString.
        events.forEach(event -> body.append(event).append('\n'));
        if (!channel.post("/events", body.toString())) {
            events.forEach(this::publishEvent);
        }
    }
}
