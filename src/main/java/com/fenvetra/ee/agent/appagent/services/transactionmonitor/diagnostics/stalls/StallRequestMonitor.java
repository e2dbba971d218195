package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

/**
 * Tells whether a request of a BT that has run for a given time is stalled or to be abandoned.
 */
public class StallRequestMonitor {

    /**
     * The comparison of the elapsed time with the BT's stall thresholds; null when not stalled.
     */
    public ThresholdCompareResult isStalled(AgentBusinessTransaction abt, int elapsedMillis) {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }
}
