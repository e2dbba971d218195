package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The snapshots of the segments of one transaction, kept (pinned) until the transaction completes
 * so that the policy can decide on them together.
 */
public class SnapshotCluster {

    private final SnapshotPolicyHandler policyHandler;
    private final LocalSegmentContext originSegment;
    private final List<Snapshot> snapshots = new CopyOnWriteArrayList<Snapshot>();

    public SnapshotCluster(SnapshotPolicyHandler policyHandler, LocalSegmentContext originSegment) {
        this.policyHandler = policyHandler;
        this.originSegment = originSegment;
    }

    public void add(Snapshot snapshot) {
        snapshots.add(snapshot);
    }

    /**
     * Called once the transaction completes: the cluster is released to the policy.
     */
    public void unpin() {
        policyHandler.release(originSegment, snapshots);
    }
}
