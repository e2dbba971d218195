/*
 * Fixed string key and value for one span attribute. toString gives key=value, as in
 * http.method=GET, and nulls print as null.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

public class AppdynamicsSpanAttribute implements OtelSpanAttribute {
    private final String key;
    private final String value;

    public AppdynamicsSpanAttribute(String key, String value) {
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
