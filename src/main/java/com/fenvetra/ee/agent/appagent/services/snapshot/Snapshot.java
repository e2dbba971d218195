package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;

/**
 * The detailed record of one segment's request, sent to the controller.
 */
public class Snapshot {

    /**
     * Sets the end-to-end latency of the whole transaction and the user experience that its
     * threshold check gives.
     */
    public void setETELatencyTimeAndUserExperience(int eteLatency, ThresholdCompareResult compareResult,
                                                   LocalSegmentContext segment) {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }
}
