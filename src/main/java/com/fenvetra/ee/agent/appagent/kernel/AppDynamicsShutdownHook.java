/*
 * Runs at JVM shutdown as an agent runnable. When the cron VM flag is on, it registers an observer
 * with the metric reporter, flushes snapshots and events, and waits up to 75 seconds on a latch
 * given to that observer. After that, when node name reuse is on or the configuration channel asks
 * for it, it marks the node historical. The metric work always runs before the node is marked.
 * Failures inside each task are caught and printed, so one failed step does not stop the later
 * steps or the final shutdown message.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppDynamicsShutdownHook implements IAgentRunnable {

    /**
     * Upper bound on how long shutdown blocks waiting for the observer to count the latch down.
     */
    private static final long VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC = 75;
    /**
     * Passed to FlushMetricsObserver together with the latch.
     */
    private static final int VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS = 2000;

    private final boolean isCronVmEnabled;
    private final boolean isNodeNameReuseEnabled;
    private final ConfigurationChannel configChannel;

    public AppDynamicsShutdownHook(ConfigurationChannel configChannel, boolean isCronVmFlagEnabled,
                                   boolean isNodeNameReuseFlagEnabled) {
        this.configChannel = configChannel;
        this.isCronVmEnabled = isCronVmFlagEnabled;
        this.isNodeNameReuseEnabled = isNodeNameReuseFlagEnabled;
        initialize();
    }

    public void initialize() {
        if (isCronVmEnabled) {
            System.out.println("Agent will flush metrics at normal shutdown of JVM");
        }
        // The channel's historical setting is read here and again at shutdown, so the notice
        // printed at startup and the action taken at shutdown come from separate reads.
        if (isNodeNameReuseEnabled || configChannel.isMarkNodeAsHistorical()) {
            System.out.println("Agent will mark node historical at normal shutdown of JVM");
        }
    }

    @Override
    public void run() {
        triggerVMCronShutdownTask();
        triggerMarkNodeHistoricalShutdownTask();
        System.out.println("Shutting down AppDynamics Agent");
    }

    private void triggerMarkNodeHistoricalShutdownTask() {
        if (isNodeNameReuseEnabled || configChannel.isMarkNodeAsHistorical()) {
            try {
                configChannel.markNodeHistorical();
            } catch (Throwable t) {
                System.out.println("ReuseNodeName: Error marking node historical");
                ThreadUtil.printStackTrace(t);
            }
        }
    }

    private void triggerVMCronShutdownTask() {
        if (isCronVmEnabled) {
            try {
                ILifeCycleManager lifeCycleManager = configChannel.getConfigurationContext().getLifeCycleManager();

                // The observer is registered before snapshots and events are flushed, so a report
                // made during those flushes can still reach it.
                CountDownLatch latch = flushMetrics(lifeCycleManager);
                flushEventsAndSnaps(lifeCycleManager);

                // Allow some time for the Metrics to be sent to the server before ending this shutdown cycle
                System.out.println("Waiting for AppDynamics Agent Metrics to be flushed..");
                latch.await(VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC, TimeUnit.SECONDS);
                // A count still at 1 means the 75-second await returned on timeout rather than
                // because the observer counted down.
                if (latch.getCount() == 1) {
                    // If Metrics have not been flushed (results of latch's countdown were not received)
                    System.out.println("AppDynamics agent was not able to report metrics before shutdown!");
                }

            } catch (Throwable e) {
                ThreadUtil.printStackTrace(e);
            }
        }
    }

    private CountDownLatch flushMetrics(ILifeCycleManager lifeCycleManager) {
        CountDownLatch latch = new CountDownLatch(1);
        // Casts to the concrete LifeCycleManager to reach the metric handler. Any other
        // implementation throws ClassCastException, which the catch in triggerVMCronShutdownTask
        // prints.
        IMetricHandler metricHandler = ((LifeCycleManager)lifeCycleManager).getMetricHandler();
        FlushMetricsObserver metricsObserver = new FlushMetricsObserver(latch, VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS);
        metricHandler.getMetricService().getMetricReporter().addObserver(metricsObserver);
        return latch;
    }

    private void flushEventsAndSnaps(ILifeCycleManager lifeCycleManager) {
        Map<String, Service> services = lifeCycleManager.getRunningServices();
        try {
            // A missing SnapshotService entry yields null, and the resulting exception is caught
            // below, so event flushing still runs. This block catches Exception, while the event
            // block catches Throwable.
            IShutdownHook transactionSnapshotService = (IShutdownHook) services.get("SnapshotService");
            transactionSnapshotService.flush();
        } catch (Exception e) {
            System.out.println("Unable to send snaps before shutting down.");
            ThreadUtil.printStackTrace(e);
        }

        try {
            lifeCycleManager.getEventHandler().getEventService().flush();
        } catch (Throwable t) {
            System.out.println("Unable to send events before shutting down.");
            ThreadUtil.printStackTrace(t);
        }
    }
}
