/*
 * Collector exporter settings with getters only: an endpoint string and a port.
 */
package com.appdynamics.opentelemetry.config;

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
