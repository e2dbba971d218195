package com.appdynamics.opentelemetry.api;

/**
 * Baggage with no entries.
 */
public class EmptyOtelBaggage implements OtelBaggage {

    @Override
    public int size() {
        return 0;
    }

    @Override
    public String getEntryValue(String entryKey) {
        return null;
    }
}
