/*
 * Captures one segment together with the request URI and user experience current at construction.
 * It may later receive the end-to-end latency and a threshold verdict, and it renders all of this
 * as one JSON object for the snapshot service. The fields that change after construction are
 * volatile, so toJson sees the latest values written.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter.json;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

public class Snapshot {

    private final LocalSegmentContext segment;
    private final String url;
    private volatile RequestUserExperience userExperience;
    /**
     * -1 means the latency is not set yet; toJson writes it as null.
     */
    private volatile int eteLatency = -1;

    // Taken on the segment's thread at its end.
    public Snapshot(LocalSegmentContext segment) {
        this.segment = segment;
        this.url = HTTPInfo.getRequestURI();
        this.userExperience = segment.getRequestExperience();
    }

    public void setETELatencyTimeAndUserExperience(int eteLatency, ThresholdCompareResult compareResult,
                                                   LocalSegmentContext segment) {
        this.eteLatency = eteLatency;
        // An ERROR experience is kept; any other is replaced by the comparison's verdict, and a
        // null comparison leaves it as it is. The latency is stored in every case.
        if (compareResult != null && userExperience != RequestUserExperience.ERROR) {
            userExperience = compareResult.toUserExperience();
        }
    }

    public String toJson() {
        return "{\"url\":" + json(url) + ",\"snapshotUserExperience\":" + json(userExperience)
                + ",\"eteLatencyMs\":" + (eteLatency < 0 ? "null" : String.valueOf(eteLatency))
                + ",\"callerChain\":" + ServerTransactionReporter.jsonList(segment.getCallerComponentList())
                + ",\"segment\":" + segment.toJson() + "}";
    }

    @Override
    public String toString() {
        return "Snapshot[" + url + ", " + userExperience + ", " + segment + "]";
    }
}
