package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

/**
 * The trace an exit call belongs to; the client span's propagator carries it here.
 */
public class TraceContext {
}
