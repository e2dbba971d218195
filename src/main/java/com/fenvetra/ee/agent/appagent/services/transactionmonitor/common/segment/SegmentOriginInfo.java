package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;

/**
 * An announced async task: the segment that announced it, its transaction, and the interceptor
 * site (transformation id) that announced it. LocalSegmentContext.createOriginInfo makes one.
 */
public interface SegmentOriginInfo extends TransactionIdentificationContext {

    ServerTransaction txn();

    /**
     * The segment that announced the task; the task's segment continues its transaction.
     */
    LocalSegmentContext parent();

    int getAnnouncingId();

    /**
     * What the announcing site linked to the task (e.g. the request it serves), or null.
     */
    Object getCorrelationInfo();

    /**
     * Marks the task as checked out more than once (cloned).
     */
    void markForMultipleUse();
}
