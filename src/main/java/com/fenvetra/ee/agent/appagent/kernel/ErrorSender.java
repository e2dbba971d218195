/*
 * Posts one agent event to the controller's /events path, appending a newline. When there is no
 * injector or channel, the channel is inactive, or the post returns false, it schedules itself to
 * try again 10 seconds later. After 30 failed attempts it logs a warning and stops.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Sends an agent event to the controller, retrying on the scheduler while the channel is inactive.
 */
public class ErrorSender {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ErrorSender.class.getName());
    private static final long RETRY_DELAY_IN_SECONDS = 10;
    private static final int MAX_ATTEMPTS = 30;

    private final AgentEventData eventData;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * Counts failed tries across the rescheduled calls of this one instance.
     */
    private int attempts;

    public ErrorSender(AgentEventData eventData, IAgentScheduledExecutorService scheduler) {
        this.eventData = eventData;
        this.scheduler = scheduler;
    }

    public void attemptToSend() {
        ServiceComponent injector = LifeCycleManager.getInjector();
        // The injector is null until LifeCycleManager has started, and that case counts as a
        // failed attempt, not an error.
        IConfigurationChannel channel = injector == null ? null : injector.get(IConfigurationChannel.class);
        if (channel != null && channel.isControllerCommunicationActive() && channel.post("/events", eventData + "\n")) {
            return;
        }
        // Example: the first try is immediate and tries 1 to 29 each schedule another one. The
        // 30th failure logs the warning, about 290 seconds after the first try.
        if (++attempts < MAX_ATTEMPTS) {
            scheduler.schedule(this::attemptToSend, RETRY_DELAY_IN_SECONDS, AgentTimeUnit.SECONDS);
        } else {
            logger.warn("Event not sent, the controller did not answer: " + eventData);
        }
    }
}
