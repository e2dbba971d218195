package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

/**
 * Tells whether a request of a BT that has run for a given time is stalled or to be abandoned.
 */
public class StallRequestMonitor {

    private final int stallThresholdMillis;

    public StallRequestMonitor(int stallThresholdMillis) {
        this.stallThresholdMillis = stallThresholdMillis;
    }

    /**
     * The comparison of the elapsed time with the BT's stall thresholds; null when not stalled.
     */
    public ThresholdCompareResult isStalled(AgentBusinessTransaction abt, int elapsedMillis) {
        if (elapsedMillis < stallThresholdMillis) {
            return null;
        }
        return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, "Request of " + abt.getName()
                + " stalled: no response after " + elapsedMillis + "ms (stall threshold " + stallThresholdMillis + "ms)");
    }
}
