package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;

/**
 * The transaction monitor as segment management sees it.
 */
public interface ITransactionMonitor {

    /**
     * The most segments one transaction may have in this JVM.
     */
    int getMaxInProcessCorrelation();

    /**
     * Compares a request time of the BT with the slow, very slow and stall thresholds.
     */
    ThresholdCompareResult compareWithThresholds(AgentBusinessTransaction abt, int elapsedMillis);
}
