/*
 * Pairs an OpenTelemetry Span with baggage entries that are added after construction. Entries keep
 * their insertion order, and duplicates are kept.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelSpan;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An OpenTelemetry span with the baggage entries that arrived with it.
 */
public class AppdynamicsSpan implements OtelSpan {
    private final Span span;
    private final List<OtelBaggageEntry> baggage = new ArrayList<>();

    public AppdynamicsSpan(Span span) {
        this.span = span;
    }

    public Span getSpan() {
        return span;
    }

    public void addBaggage(OtelBaggageEntry entry) {
        baggage.add(entry);
    }

    public List<OtelBaggageEntry> getBaggage() {
        // Callers cannot modify this view, but it reflects entries added later through addBaggage.
        return Collections.unmodifiableList(baggage);
    }

    @Override
    public String toString() {
        return "AppdynamicsSpan[span=" + span + ", baggage=" + baggage + "]";
    }
}
