/*
 * Wraps an OpenTelemetry Context so it can also be passed as the API's context type. get, with and
 * makeCurrent all defer to the wrapped context.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelContext;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextKey;
import io.opentelemetry.context.Scope;

public class AppdynamicsTraceContext implements OtelContext, Context {
    private final Context context;

    public AppdynamicsTraceContext(Context context) {
        this.context = context;
    }

    @Override
    public <V> V get(ContextKey<V> key) {
        return context.get(key);
    }

    @Override
    public <V> Context with(ContextKey<V> key, V value) {
        // Returns the wrapped context's new Context as it is, so the result is not wrapped again.
        return context.with(key, value);
    }

    @Override
    public Scope makeCurrent() {
        return context.makeCurrent();
    }

    @Override
    public String toString() {
        return "AppdynamicsTraceContext[" + context + "]";
    }
}
