package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.EmptyOtelBaggage;
import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

/**
 * Implementation in which nothing is recorded or propagated. Span creation returns NoOpSpan, while
 * stack lookups, factories and extraction return null, so callers must handle null.
 */
public class NoopOtelSDK implements OtelSdk {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final NoopOtelSDK INSTANCE = new NoopOtelSDK();
    /**
     * emptyBaggage is the only baggage method here that returns a non-null object.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new EmptyOtelBaggage();
    private NoopOtelSDK() {}

    @Override
    public OtelSpan popSpan() {
        return null;
    }

    @Override
    public OtelSpan peekSpan() {
        return null;
    }

    @Override
    public OtelSpan createServerSpan(OtelTraceContextProvider traceContextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createClientSpan(OtelTraceContextProvider traceContextProvider) {
        return NoOpSpan.INSTANCE;
    }

    /**
     * Nothing is ever pushed in this implementation, so ending a span has nothing to pop.
     */
    @Override
    public void endServerSpan() {
    }

    @Override
    public void endClientSpan() {
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes) {
        // A null provider passed to createClientSpan of AppdynamicsOtelSDK produces a NoOpSpan
        // there.
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries) {
        return null;
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        return null;
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return null;
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        return null;
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        return null;
    }
}
