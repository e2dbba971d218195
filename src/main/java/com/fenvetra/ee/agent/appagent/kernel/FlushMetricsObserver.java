/*
 * Observer used at shutdown to wait for a last metric report. While the latch count is above zero,
 * each report counts the latch down once and then sleeps for the given time. Once the count is
 * zero, reports return at once, so with a latch of one only the first report pauses.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricReportObserver;

import java.util.concurrent.CountDownLatch;

/**
 * At shutdown: on the first metric report, counts the latch down, then pauses the given time.
 */
public class FlushMetricsObserver implements IMetricReportObserver {

    private final CountDownLatch latch;
    private final int pauseAfterReportInMillis;

    public FlushMetricsObserver(CountDownLatch latch, int pauseAfterReportInMillis) {
        this.latch = latch;
        this.pauseAfterReportInMillis = pauseAfterReportInMillis;
    }

    @Override
    public void metricsReported() {
        if (latch.getCount() == 0) {
            return;
        }
        // Counting down before the sleep lets a thread waiting on the latch continue while this
        // thread pauses.
        latch.countDown();
        try {
            Thread.sleep(pauseAfterReportInMillis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the calling reporter thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
