/*
 * Collects the snapshots taken for one transaction against its origin segment. On unpin it hands
 * the whole list to the policy handler, which logs each snapshot and queues it. The list is
 * copy-on-write, so add can run during unpin's iteration without a
 * ConcurrentModificationException.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The snapshots of one transaction's segments, kept until it completes (unpin).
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

    public void unpin() {
        policyHandler.release(originSegment, snapshots);
    }
}
