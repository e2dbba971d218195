package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

/**
 * Reports the agent's metrics to the controller and tells its observers after each report.
 */
public interface IMetricReporter {

    void addObserver(IMetricReportObserver observer);
}
