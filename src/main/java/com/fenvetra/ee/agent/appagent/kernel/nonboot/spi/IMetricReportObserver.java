package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IMetricReportObserver {

    /**
     * Called after each report of metrics to the controller.
     */
    void metricsReported();
}
