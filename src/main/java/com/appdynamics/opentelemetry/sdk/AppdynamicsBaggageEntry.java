/*
 * Fixed key and value for one baggage entry. toString prints key=value, for example user=ann, and
 * a null key or value prints as null.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;

public class AppdynamicsBaggageEntry implements OtelBaggageEntry {
    private final String key;
    private final String value;

    public AppdynamicsBaggageEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
