/*
 * One span attribute, exposed as a string key and value.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelSpanAttribute {
    String getKey();

    String getValue();
}
