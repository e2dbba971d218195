/*
 * One baggage entry, exposed as a key and its value.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelBaggageEntry {
    String getKey();

    String getValue();
}
