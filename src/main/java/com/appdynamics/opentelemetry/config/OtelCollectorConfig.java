package com.appdynamics.opentelemetry.config;

/**
 * OTLP gRPC collector settings: host name and port.
 */
public class OtelCollectorConfig {
    private String endpoint;
    private int port;

    public String getEndpoint() {
        return endpoint;
    }

    public int getPort() {
        return port;
    }
}
