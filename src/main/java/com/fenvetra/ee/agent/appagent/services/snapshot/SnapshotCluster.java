package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;

/**
 * The snapshots of the segments of one transaction, kept (pinned) until the transaction completes
 * so that the policy can decide on them together.
 */
public class SnapshotCluster {

    private final SnapshotPolicyHandler policyHandler;
    private final LocalSegmentContext originSegment;

    public SnapshotCluster(SnapshotPolicyHandler policyHandler, LocalSegmentContext originSegment) {
        this.policyHandler = policyHandler;
        this.originSegment = originSegment;
    }

    /**
     * Called once the transaction completes: the cluster is released to the policy.
     */
    public void unpin() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }
}
