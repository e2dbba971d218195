package com.appdynamics.opentelemetry.config;

/**
 * Root of the OpenTelemetry YAML file; SnakeYAML fills the fields, named as the keys.
 */
public class OpenTelemetryConfig {
    private ExportersConfig exporters;

    public ExportersConfig getExporters() {
        return exporters;
    }
}
