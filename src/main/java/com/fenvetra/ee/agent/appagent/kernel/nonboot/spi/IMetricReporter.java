/*
 * Takes metric values by name and registers observers of each report.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IMetricReporter {

    void addObserver(IMetricReportObserver observer);

    void addMetric(String name, long value);
}
