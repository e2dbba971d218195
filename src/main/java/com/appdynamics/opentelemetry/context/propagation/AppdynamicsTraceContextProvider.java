/*
 * Holds a fixed span name, propagator, attribute list and baggage list for whatever starts a span.
 * The constructor replaces a null propagator with the no-op propagator and null lists with empty
 * lists. As a result, only provideSpanName can return null. The three-argument constructor passes
 * null for baggage, which becomes an empty list.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.Collections;
import java.util.List;

public class AppdynamicsTraceContextProvider implements OtelTraceContextProvider {
    private final String spanName;
    private final OtelPropagator propagator;
    private final List<OtelSpanAttribute> attributes;
    private final List<OtelBaggageEntry> baggageEntries;

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator,
                                           List<OtelSpanAttribute> attributes) {
        this(spanName, propagator, attributes, null);
    }

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator,
                                           List<OtelSpanAttribute> attributes,
                                           List<OtelBaggageEntry> baggageEntries) {
        this.spanName = spanName;
        this.propagator = propagator == null ? NoOpPropagator.INSTANCE : propagator;
        // The lists are stored as passed, not copied, so later changes by the caller show through
        // the provide methods. The empty defaults cannot be modified.
        this.attributes = attributes == null ? Collections.<OtelSpanAttribute>emptyList() : attributes;
        this.baggageEntries = baggageEntries == null ? Collections.<OtelBaggageEntry>emptyList() : baggageEntries;
    }

    @Override
    public String provideSpanName() {
        return spanName;
    }

    @Override
    public OtelPropagator provideAppdynamicsPropagator() {
        return propagator;
    }

    @Override
    public List<OtelSpanAttribute> provideAppdynamicsSpanAttributes() {
        return attributes;
    }

    @Override
    public List<OtelBaggageEntry> provideAppdynamicsBaggages() {
        return baggageEntries;
    }

    @Override
    public String toString() {
        return "AppdynamicsTraceContextProvider[spanName=" + spanName + ", attributes=" + attributes
                + ", baggage=" + baggageEntries + "]";
    }
}
