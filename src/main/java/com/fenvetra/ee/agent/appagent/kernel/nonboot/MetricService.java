/*
 * Sums named counters and posts them to /metrics on a fixed-rate schedule, as sorted name=value
 * lines, then notifies the observers. addMetric adds into a concurrent map. report drains that map
 * only while the channel says the controller is active, so counts keep growing while the node is
 * unregistered.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricReportObserver;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricReporter;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Metric handler, service and reporter: posts the counted metrics on the scheduler, then tells the observers.
 */
public class MetricService implements IMetricHandler, IMetricService, IMetricReporter {

    private static final IADLogger logger = ADLoggerFactory.getLogger(MetricService.class.getName());

    private final IConfigurationChannel channel;
    /**
     * Holds the sums since the last drain. With Long::sum, two addMetric calls of 3 and 4 for one
     * name report 7.
     */
    private final Map<String, Long> metrics = new ConcurrentHashMap<>();
    private final List<IMetricReportObserver> observers = new CopyOnWriteArrayList<>();

    public MetricService(IConfigurationChannel channel, IAgentScheduledExecutorService scheduler, int intervalInSeconds) {
        this.channel = channel;
        scheduler.scheduleAtFixedRate(this::report, intervalInSeconds, intervalInSeconds, AgentTimeUnit.SECONDS);
    }

    @Override
    public IMetricService getMetricService() {
        return this;
    }

    @Override
    public IMetricReporter getMetricReporter() {
        return this;
    }

    @Override
    public void addObserver(IMetricReportObserver observer) {
        observers.add(observer);
    }

    @Override
    public void addMetric(String name, long value) {
        metrics.merge(name, value, Long::sum);
    }

    // Values are lost when the controller does not answer.
    void report() {
        // While the controller is inactive the map is left untouched, so counts gathered before
        // registration succeeds are kept.
        if (!channel.isControllerCommunicationActive()) {
            return;
        }
        // The TreeMap sorts by name: b=1 and a=2 are sent as a=2, then b=1.
        Map<String, Long> reported = new TreeMap<>();
        for (String name : metrics.keySet()) {
            // remove returns and clears the value in one step, so an addMetric after this point
            // starts a fresh count for the next report.
            Long value = metrics.remove(name);
            if (value != null) {
                reported.put(name, value);
            }
        }
        StringBuilder body = new StringBuilder();
        reported.forEach((name, value) -> body.append(name).append('=').append(value).append('\n'));
        if (!channel.post("/metrics", body.toString())) {
            return;
        }
        logger.debug("Reported " + reported.size() + " metrics");
        // Observers run on the scheduler thread, only after a successful post. An empty map still
        // posts an empty body and notifies them.
        for (IMetricReportObserver observer : observers) {
            observer.metricsReported();
        }
    }
}
