package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

/**
 * The trace an exit call belongs to: its trace id and the id of the span that makes the call.
 */
public class TraceContext {

    private final String traceId;
    private final String spanId;

    public TraceContext(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    @Override
    public String toString() {
        return "TraceContext[" + traceId + ", " + spanId + "]";
    }
}
