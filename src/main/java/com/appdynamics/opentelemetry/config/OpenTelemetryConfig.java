package com.appdynamics.opentelemetry.config;

/**
 * Root of the OpenTelemetry YAML file. SnakeYAML fills the fields directly; the YAML keys are the
 * field names.
 */
public class OpenTelemetryConfig {
    private ExportersConfig exporters;

    public ExportersConfig getExporters() {
        return exporters;
    }
}
