package com.appdynamics.opentelemetry.api;

/**
 * A span as the agent sees it, whatever SDK made it.
 */
public interface OtelSpan {
}
