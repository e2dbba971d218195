package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;

/**
 * The agent's object graph.
 */
public class ServiceComponent {

    private final OpenTelemetryModule openTelemetryModule = new OpenTelemetryModule();

    public OpenTelemetryModule getOpenTelemetryModule() {
        return openTelemetryModule;
    }
}
