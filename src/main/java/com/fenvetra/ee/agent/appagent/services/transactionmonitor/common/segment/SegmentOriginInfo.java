package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;

/**
 * An announced async task: its announcing segment, transaction and interceptor site.
 */
public interface SegmentOriginInfo extends TransactionIdentificationContext {

    ServerTransaction txn();

    LocalSegmentContext parent();

    int getAnnouncingId();

    // What the announcing site linked to the task, or null.
    Object getCorrelationInfo();

    void markForMultipleUse();
}
