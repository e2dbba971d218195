/*
 * The transaction monitor as segment management sees it: an in-process correlation limit, and
 * comparison of a BT's elapsed milliseconds with its thresholds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;

public interface ITransactionMonitor {

    int getMaxInProcessCorrelation();

    ThresholdCompareResult compareWithThresholds(AgentBusinessTransaction abt, int elapsedMillis);
}
