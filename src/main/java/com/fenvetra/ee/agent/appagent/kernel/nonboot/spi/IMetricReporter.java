package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

/**
 * Reports the agent's metrics to the controller and tells its observers after each report.
 */
public interface IMetricReporter {

    void addObserver(IMetricReportObserver observer);

    /**
     * Adds the value to the named metric of the next report.
     */
    void addMetric(String name, long value);
}
