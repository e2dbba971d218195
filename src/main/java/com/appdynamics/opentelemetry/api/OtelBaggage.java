package com.appdynamics.opentelemetry.api;

/**
 * Key/value baggage carried with a trace context.
 */
public interface OtelBaggage {
    int size();

    /** Value of the entry with this key, or null if there is none. */
    String getEntryValue(String entryKey);
}
