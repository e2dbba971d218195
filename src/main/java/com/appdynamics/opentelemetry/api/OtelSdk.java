package com.appdynamics.opentelemetry.api;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

/**
 * Facade the agent calls instead of the OpenTelemetry API, so spans, contexts and baggage cross it
 * only as Otel* abstractions.
 */
public interface OtelSdk {
    OtelSpan peekSpan();
    OtelSpan popSpan();

    //api calls related to span
    OtelSpan createServerSpan(OtelTraceContextProvider appdTraceContextProviderInstance);
    OtelSpan createClientSpan(OtelTraceContextProvider appdTraceContextProviderInstance);
    void endServerSpan();
    void endClientSpan();

    //api calls related to context
    OtelContext extractParentContext(OtelPropagator propagator);

    //api calls related to baggage
    OtelBaggage emptyBaggage();
    OtelBaggage extractBaggage(OtelContext context, OtelPropagator propagator);

    //api calls related to trace context provider
    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> spanAttributes);
    /**
     * Same as the three-argument overload, plus baggage entries to carry with the trace context.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> spanAttributes, List<OtelBaggageEntry> baggageEntries);

    //otel abstraction helper methods
    OtelSpanAttribute createOtelSpanAttribute(String key, String value);
    OtelBaggageEntry createOtelBaggageEntry(String key, String value);
}
