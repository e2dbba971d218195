/*
 * Wraps an OpenTelemetry Baggage so it can also be handed out as an OtelBaggage; each Baggage
 * method forwards to the wrapped instance, so size, entries and lookups match it exactly.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.baggage.BaggageConsumer;

import javax.annotation.Nullable;

public class AppdynamicsBaggage implements Baggage, OtelBaggage {
    private final Baggage baggage;

    public AppdynamicsBaggage(Baggage baggage){
        this.baggage = baggage;
    }

    @Override
    public int size() {
        return baggage.size();
    }

    @Override
    public void forEach(BaggageConsumer consumer) {
        baggage.forEach(consumer);
    }

    @Nullable
    @Override
    public String getEntryValue(String entryKey) {
        return baggage.getEntryValue(entryKey);
    }

    @Override
    public BaggageBuilder toBuilder() {
        // Hands out the wrapped baggage's own builder; this wrapper is not part of what it builds.
        return baggage.toBuilder();
    }
}
