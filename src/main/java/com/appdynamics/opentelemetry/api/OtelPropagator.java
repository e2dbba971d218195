package com.appdynamics.opentelemetry.api;

/**
 * Reads and writes header-like entries on an untyped carrier object.
 */
public interface OtelPropagator {
    Object getCarrier();

    /** Getter of keys from carrier. */
    Iterable<String> keys(Object carrier);

    /** Getter of values from carrier. Return null if no such key. */
    String get(Object carrier, String key);

    /** Setter of values into the carrier. */
    void set(Object carrier, String key, String value);
}
