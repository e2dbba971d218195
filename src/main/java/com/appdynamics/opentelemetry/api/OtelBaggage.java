/*
 * Read-only baggage: a count of entries and lookup by key.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelBaggage {
    int size();

    String getEntryValue(String entryKey);
}
