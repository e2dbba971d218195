/*
 * Marker type with no methods for contexts passed through the API.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelContext {
}
