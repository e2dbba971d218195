package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IMetricReportObserver {

    // Called after each metric report to the controller.
    void metricsReported();
}
