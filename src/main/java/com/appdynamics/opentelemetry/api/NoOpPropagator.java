/*
 * Implements OtelPropagator with no carrier at all: getCarrier and every lookup return null, keys
 * is always empty, and writes are dropped.
 */
package com.appdynamics.opentelemetry.api;

import java.util.Collections;

public class NoOpPropagator implements OtelPropagator {
    /**
     * Shared single instance; the private constructor keeps callers from making more.
     */
    public static final OtelPropagator INSTANCE = new NoOpPropagator();

    private NoOpPropagator(){}

    @Override
    public Object getCarrier() {
        return null;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return Collections.emptyList();
    }

    @Override
    public String get(Object carrier, String key) {
        return null;
    }

    @Override
    public void set(Object carrier, String key, String value) {

    }
}
