package com.appdynamics.opentelemetry.api;

/**
 * Span that records nothing; returned wherever no real span is made.
 */
public final class NoOpSpan implements OtelSpan {
    public static final NoOpSpan INSTANCE = new NoOpSpan();

    private NoOpSpan() {
    }

    @Override
    public String toString() {
        return "NoOpSpan";
    }
}
