package com.appdynamics.opentelemetry.config;

/**
 * Jaeger gRPC exporter settings; values below 1 mean "use the exporter's default". Times are in ms.
 */
public class JaegerExporterConfig {
    private String host;
    private int port;
    private int batchSize;
    private int queueSize;
    private int timeout;
    private int scheduleDelay;
    private long deadlineMs;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getScheduleDelay() {
        return scheduleDelay;
    }

    public long getDeadlineMs() {
        return deadlineMs;
    }
}
