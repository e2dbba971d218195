/*
 * Attaches a span processor that writes each finished span to the log through OpenTelemetry's
 * logging exporter, unless no logging config is given.
 */
package com.appdynamics.opentelemetry.exporter;

import com.appdynamics.opentelemetry.config.LoggingExporterConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import io.opentelemetry.exporter.logging.LoggingSpanExporter;
import io.opentelemetry.sdk.trace.TracerSdkManagement;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

public class LoggingExporter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.appdynamics.opentelemetry.exporter");
    private static final String LOG_PREFIX = "OT Java Agent: ";

    private final TracerSdkManagement tracerSdkManagement;

    public LoggingExporter(TracerSdkManagement tracerSdkManagement){
        this.tracerSdkManagement = tracerSdkManagement;
    }

    public void setupLoggerExporter(LoggingExporterConfig loggingExporterConfig) {
        if(loggingExporterConfig == null) {
            logger.info(LOG_PREFIX + "Logging Exporter is not set in yaml file.  Skipping setup.");
            return;
        }
        // A simple processor exports each span synchronously as it ends, with no batching; only
        // the config's presence matters, its contents are not read.
        tracerSdkManagement.addSpanProcessor(SimpleSpanProcessor.builder(new LoggingSpanExporter()).build());
        logger.info(LOG_PREFIX + "Logging Exporter is setup.");
    }
}
