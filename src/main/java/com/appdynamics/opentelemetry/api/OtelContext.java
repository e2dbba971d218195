package com.appdynamics.opentelemetry.api;

/**
 * A trace context extracted from an incoming carrier.
 */
public interface OtelContext {
}
