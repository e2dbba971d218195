/*
 * Supplies what one span needs: its name, a propagator, attributes and baggage entries. The
 * provider in this package never returns null for the last three.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

/**
 * What a framework hands the SDK to start a span.
 */
public interface OtelTraceContextProvider {
    String provideSpanName();

    OtelPropagator provideAppdynamicsPropagator();

    List<OtelSpanAttribute> provideAppdynamicsSpanAttributes();

    List<OtelBaggageEntry> provideAppdynamicsBaggages();
}
