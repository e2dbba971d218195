package com.appdynamics.opentelemetry.config;

/**
 * The {@code exporters} section; a section left out stays null and its exporter is not set up.
 */
public class ExportersConfig {
    private JaegerExporterConfig jaeger;
    private OtelCollectorConfig otelCollector;
    private LoggingExporterConfig logging;

    public JaegerExporterConfig getJaegerExporterConfig() {
        return jaeger;
    }

    public OtelCollectorConfig getOtelCollectorConfig() {
        return otelCollector;
    }

    public LoggingExporterConfig getLoggingExporterConfig() {
        return logging;
    }
}
