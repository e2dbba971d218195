/*
 * Decides which segments get a snapshot and forwards a transaction's finished snapshots to the
 * snapshot service. shouldTakeSnapshot chooses by the segment's request experience. release, which
 * SnapshotCluster.unpin calls, logs each snapshot at info level with its business transaction's
 * name and queues its JSON.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Snapshots the segments that are not NORMAL and hands them to the snapshot service.
 */
@Singleton
public class SnapshotPolicyHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger(SnapshotPolicyHandler.class.getName());

    private final TransactionSnapshotService snapshotService;

    @Inject
    public SnapshotPolicyHandler(TransactionSnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    public boolean shouldTakeSnapshot(LocalSegmentContext segment) {
        // Any experience other than NORMAL qualifies, including null.
        return segment.getRequestExperience() != RequestUserExperience.NORMAL;
    }

    public void release(LocalSegmentContext originSegment, List<Snapshot> snapshots) {
        for (Snapshot snapshot : snapshots) {
            logger.info("Snapshot of " + originSegment.txn().getBusinessTransaction().getName() + ": " + snapshot);
            // The service can still drop the snapshot if it is disabled or its queue is full.
            snapshotService.add(snapshot.toJson());
        }
    }
}
