package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event the agent reports to the controller (as its text); details may be null.
 */
public record AgentEventData(long eventTime, NotificationSeverity severity, EventType eventType,
                             Map<String, String> details, String summary) {
}
