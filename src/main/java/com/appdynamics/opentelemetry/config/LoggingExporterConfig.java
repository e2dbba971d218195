package com.appdynamics.opentelemetry.config;

/**
 * The logging exporter has no settings: its presence ({@code logging: {}}) switches it on.
 */
public class LoggingExporterConfig {
}
