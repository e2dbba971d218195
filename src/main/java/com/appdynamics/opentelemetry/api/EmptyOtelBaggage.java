/*
 * Baggage with no entries: size is zero and every lookup returns null.
 */
package com.appdynamics.opentelemetry.api;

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
