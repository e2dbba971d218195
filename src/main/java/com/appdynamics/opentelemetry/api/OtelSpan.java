/*
 * Marker type with no methods, implemented by both real and no-op spans.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelSpan {
}
