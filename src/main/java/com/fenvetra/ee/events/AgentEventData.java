package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event the agent reports to the controller.
 */
public class AgentEventData {

    private final long eventTime;
    private final NotificationSeverity severity;
    private final EventType eventType;
    private final Map<String, String> details;
    private final String summary;

    /**
     * @param details extra name/value pairs, or null
     */
    public AgentEventData(long eventTime, NotificationSeverity severity, EventType eventType,
                          Map<String, String> details, String summary) {
        this.eventTime = eventTime;
        this.severity = severity;
        this.eventType = eventType;
        this.details = details;
        this.summary = summary;
    }

    public long getEventTime() {
        return eventTime;
    }

    public NotificationSeverity getSeverity() {
        return severity;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "AgentEventData[" + eventTime + ", " + severity + ", " + eventType + ", " + summary
                + (details != null ? ", " + details : "") + "]";
    }
}
