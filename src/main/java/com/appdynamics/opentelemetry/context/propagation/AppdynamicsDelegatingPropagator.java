/*
 * Adapts any OtelPropagator to OpenTelemetry's TextMapPropagator Getter and Setter, so one object
 * can be handed to OpenTelemetry inject and extract calls. Each method forwards its arguments
 * unchanged to the wrapped delegate, so carrier type, key listing and null handling all come from
 * that delegate.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import io.opentelemetry.context.propagation.TextMapPropagator;

import javax.annotation.Nullable;

public class AppdynamicsDelegatingPropagator implements OtelPropagator, TextMapPropagator.Setter<Object>, TextMapPropagator.Getter<Object> {
    private final OtelPropagator delegate;

    public AppdynamicsDelegatingPropagator(OtelPropagator delegate){
        this.delegate = delegate;
    }

    @Override
    public Object getCarrier() {
        return delegate.getCarrier();
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return delegate.keys(carrier);
    }

    /**
     * Serves both the Getter and OtelPropagator contracts; null means the delegate holds no value
     * for the key.
     */
    @Nullable
    @Override
    public String get(@Nullable Object carrier, String key) {
        //retrieve value from delegate carrier
        return delegate.get(carrier, key);
    }

    @Override
    public void set(@Nullable Object carrier, String key, String value) {
       //write value to delegate carrier
        delegate.set(carrier, key, value);
    }

}
