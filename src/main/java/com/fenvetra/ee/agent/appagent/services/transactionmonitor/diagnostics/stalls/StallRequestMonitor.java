package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

public class StallRequestMonitor {

    private final int stallThresholdMillis;

    public StallRequestMonitor(int stallThresholdMillis) {
        this.stallThresholdMillis = stallThresholdMillis;
    }

    // Null when not stalled.
    public ThresholdCompareResult isStalled(AgentBusinessTransaction abt, int elapsedMillis) {
        if (elapsedMillis < stallThresholdMillis) {
            return null;
        }
        return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, "Request of " + abt.getName()
                + " stalled: no response after " + elapsedMillis + "ms (stall threshold " + stallThresholdMillis + "ms)");
    }
}
